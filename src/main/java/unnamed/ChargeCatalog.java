/*
 * Keeps the charge catalog and bonus amounts in static fields and handles three server message
 * types: a charge request result shown in a popup, a list of options that replaces the last
 * catalog record, and a bill history built into one text. The constructor registers the instance
 * with EventBus for those three types. Each handler posts its own event once its data is read.
 * getRecord and describeBonus only read the shared static state, so any instance's updates are
 * seen by all callers.
 */
package unnamed;

import java.util.Vector;

public final class ChargeCatalog implements ResponseHandler {
   public static Vector records;
   public static String message;
   public static int bonus10;
   public static int bonus20;
   public static int bonus30;
   public static int bonus50;
   public static int bonus100;
   public static int bonus300;
   public static int bonus500;

   public ChargeCatalog() {
      EventBus.addListener((short)17410, this);
      EventBus.addListener((short)17430, this);
      EventBus.addListener((short)17470, this);
   }

   public final void onEvent(int id, Object data) {
   }

   /**
    * Returns null when no catalog exists yet or the index is past the end of it.
    */
   public static ChargeOption getRecord(int index) {
      if(records == null) {
         return null;
      } else {
         return records.size() <= index?null:(ChargeOption)records.elementAt(index);
      }
   }

   /**
    * Amounts 10, 20, 30, 50, 100, 300 and 500 each append their own fixed text followed by that
    * amount's bonus field; any other amount gets only the closing suffix appended.
    */
   public static String describeBonus(int amount) {
      StringBuffer text = new StringBuffer();
      switch(amount) {
      case 10:
         text.append("10\u5143=100\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus10));
         break;
      case 20:
         text.append("20\u5143=200\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus20));
         break;
      case 30:
         text.append("30\u5143=300\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus30));
         break;
      case 50:
         text.append("50\u5143=500\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus50));
         break;
      case 100:
         text.append("100\u5143=1000\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus100));
         break;
      case 300:
         text.append("300\u5143=3000\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus300));
         break;
      case 500:
         text.append("500\u5143=5000\u5143\u5b9d\u3002\uff08\u5145\u503c\u989d\u5916\u9644\u8d60");
         text.append(String.valueOf(bonus500));
      }

      text.append("\u5143\u5b9d\uff09");
      return text.toString();
   }

   public final void onMessage(Packet msg) {
      switch(msg.type) {
      case 17410:
         byte result;
         // A result byte of 0 means success and shows a fixed popup that cannot be cancelled; any
         // other value is followed by the error text, which is shown instead. Both branches post
         // event 32100.
         if((result = msg.readByte()) == 0) {
            MessageBox box;
            (box = UiManager.openSimplePopup("\u5145\u503c\u7533\u8bf7\u63d0\u4ea4\u6210\u529f\u3002\u8bf7\u7a0d\u540e\u67e5\u6536\u90ae\u4ef6\uff0c\u83b7\u5f97\u5145\u503c\u7ed3\u679c\u3002")).cancelable = false;
            EventBus.postEvent((short)32100, (Object)null);
         } else {
            String error;
            UiManager.openSimplePopup(error = msg.readString());
            EventBus.postEvent((short)32100, (Object)null);
         }
         break;
      case 17430:
         // Each entry is sent as a description followed by a name, so the two reads must stay in
         // this order; prices stay at zero, as nothing here sets them.
         ChargeOption option = new ChargeOption();
         int count = msg.readByte();
         option.category = 64;
         option.names = new String[count];
         option.counts = new byte[count];
         option.iconIds = new byte[count];
         option.prices = new int[count];
         option.descriptions = new String[count];
         option.quality = 2;

         for(int i = 0; i < count; ++i) {
            option.names[i] = new String();
            option.descriptions[i] = new String();
            option.descriptions[i] = msg.readString();
            option.names[i] = msg.readString();
            option.counts[i] = 4;
            option.iconIds[i] = 10;
         }

         // replace the last record with the freshly received one
         records.removeElementAt(records.size() - 1);
         records.insertElementAt(option, records.size());
         EventBus.postEvent((short)32000, (Object)null);
         break;
      case 17470:
         readBillHistory(msg);
      }

   }

   private static void readBillHistory(Packet msg) {
      // Each entry adds a markup prefix, its string, a separator, and its int amount with a fixed
      // unit and line break. A count of 0 replaces the whole text with a fixed message, and event
      // 32200 is posted in every case.
      message = "";
      byte count = msg.readByte();

      for(int i = 0; i < count; ++i) {
         message = message + "/Y0xfff000";
         message = message + msg.readString();
         message = message + "---";
         message = message + msg.readInt() + "\u5143y/\n";
      }

      if(count == 0) {
         message = "\u60a8\u5c1a\u672a\u4efb\u4f55\u5145\u503c\u8bb0\u5f55\u3002";
      }

      EventBus.postEvent((short)32200, (Object)null);
   }
}
