/*
 * Keeps the client-side mailbox as a Vector of ChatNameInfo, whose vipLevel field holds the mail
 * id. Its camp field holds a status byte, and ownerInfo holds an Attachment or null. Requests such
 * as sendMail, deleteMail or retrieveAttachment only queue packets and change nothing locally. The
 * list changes only when onMessage handles one of the seven message types registered in the
 * constructor. Each change in the list fires UI event 17000 so the views can redraw.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class MailManager implements ResponseHandler {

   /**
    * This is shared by every instance and is cleared by clearAll when the scene unloads.
    */
   private static Vector mails = new Vector();

   public MailManager() {
      EventBus.addListener((short)522, this);
      EventBus.addListener((short)521, this);
      EventBus.addListener((short)526, this);
      EventBus.addListener((short)528, this);
      EventBus.addListener((short)531, this);
      EventBus.addListener((short)533, this);
      EventBus.addListener((short)535, this);
   }

   public final void onMessage(Packet packet) {
      switch(packet.type) {
      case 521:
         // This is the result byte of a send or attachment request. Code 1 also carries an int
         // fee, which is added to the popup. Code 7 falls through to the default return, and
         // unknown codes are ignored. Every branch returns, so control never reaches case 522.
         switch(packet.readByte()) {
         case 0:
            UiManager.createPopup("\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728\uff01", -1);
            return;
         case 1:
            UiManager.createPopup(new StringBuffer().append("\u53d1\u9001\u90ae\u4ef6\u6210\u529f\uff0c\u90ae\u4ef6\u8d44\u8d39\u4e3a").append(packet.readInt()).append("\u91d1\u5e01").toString(), -1);
            return;
         case 2:
            UiManager.createPopup("\u53d1\u9001\u90ae\u4ef6\u5931\u8d25\uff01", -1);
            return;
         case 3:
            UiManager.createPopup("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u9001\u90ae\u4ef6\uff01", -1);
            return;
         case 4:
            UiManager.createPopup("\u4e0d\u540c\u9635\u8425\uff0c\u4e0d\u80fd\u53d1\u9001\u90ae\u4ef6", -1);
            return;
         case 5:
            UiManager.createPopup("\u63d0\u53d6\u9644\u4ef6\u5931\u8d25\uff01", -1);
            return;
         case 6:
            UiManager.createPopup("\u5bf9\u65b9\u90ae\u7bb1\u5df2\u6ee1\uff01", -1);
            return;
         case 7:
            UiManager.createPopup("\u4f60\u5df2\u88ab\u5bf9\u65b9\u52a0\u5165\u9ed1\u540d\u5355\uff0c\u4e0d\u80fd\u53d1\u9001\u90ae\u4ef6\uff01", -1);
         default:
            return;
         case 8:
         case 9:
            UiManager.createPopup("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\uff0c\u53d1\u9001\u90ae\u4ef6\u5931\u8d25\u3002\u90ae\u4ef6\u8d44\u8d39\u4e3a\u666e\u901a30\u91d1\u94b1\uff0c\u542b\u9644\u4ef6\u7684200\u91d1\u94b1", -1);
            return;
         }
      case 522:
         ChatNameInfo mail;
         (mail = new ChatNameInfo()).vipLevel = packet.readInt();
         mail.id = packet.readInt();
         mail.playerName = packet.readString();
         mail.title = packet.readString();
         mail.guildName = packet.readString();
         mail.tag = packet.readString();
         byte attachType = packet.readByte();
         byte status = packet.readByte();
         mail.camp = status;
         // The remark is present in the packet only when the status is not 2. Reading it for
         // status 2 would shift the attachment fields.
         if(status != 2) {
            mail.remark = packet.readString();
         }

         if(attachType > 0) {
            Attachment attachment;
            (attachment = new Attachment()).type = attachType;
            // Type 2 is an item: type, id, an int that is read and thrown away, then a flag byte.
            // A flag of 1 picks the system icon; otherwise the icon follows the item type. Type 1
            // is coins and carries only an amount.
            if(attachType == 2) {
               attachment.itemType = packet.readByte();
               attachment.itemId = packet.readInt();
               packet.readInt();
               if(packet.readByte() == 1) {
                  attachment.iconType = GameResources.systemItem;
               } else {
                  attachment.iconType = Item.iconTypeOf(attachment.itemType);
               }

               attachment.quality = packet.readByte();
               attachment.amount = packet.readInt();
               attachment.itemName = packet.readString();
               attachment.iconIndex = packet.readByte();
            } else if(attachType == 1) {
               attachment.iconType = GameResources.coinItem;
               attachment.quality = 0;
               attachment.amount = packet.readInt();
            }

            // Any other positive type still gets an Attachment, holding only its type.
            mail.ownerInfo = attachment;
         }

         mails.addElement(mail);
         UiManager.dispatchEvent(17000);
         // Status 0 sets bit 0 of ChatPanel.menuFlags and posts a system message. listMails clears
         // that bit again.
         if(mail.camp == 0) {
            ChatPanel.menuFlags |= 1;
            ChatPanel.addSystemMessage(new StringBuffer().append("\u6536\u5230\u65b0\u90ae\u4ef6/Y0x00ff00").append(mail.title).append("y/").toString());
            return;
         }
         break;
      case 526:
         int mailId;
         // Negative ids are ignored. removeMail does nothing when no mail matches.
         if((mailId = packet.readInt()) >= 0) {
            removeMail(mailId);
            return;
         }
         break;
      case 528:
         // Result byte 1 empties the local list; any other value only shows a popup and leaves the
         // list as it is.
         if(packet.readByte() == 1) {
            mails.removeAllElements();
            UiManager.dispatchEvent(17000);
            UiManager.createPopup("\u6e05\u7a7a\u90ae\u4ef6\u6210\u529f", 3000);
            return;
         }

         UiManager.createPopup("\u6e05\u7a7a\u90ae\u4ef6\u65f6\u53d1\u751f\u5f02\u5e38", 3000);
         return;
      case 531:
         if((mailId = packet.readInt()) >= 0) {
            if((mail = findMail(mailId)) != null) {
               // Clearing ownerInfo is the only place an attachment leaves a mail. After that,
               // listMails stops showing the attachment icon and retrieveAttachment sends nothing.
               mail.ownerInfo = null;
               UiManager.createPopup("\u63d0\u53d6\u9644\u4ef6\u6210\u529f\uff01", 3000);
               UiManager.dispatchEvent(17000);
               return;
            }
         }
         break;
      case 533:
         mailId = packet.readInt();
         if((mail = findMail(mailId)) != null) {
            // Status 2 blocks later reportMail and deleteMail requests for this mail. Status 1
            // also blocks deleteMail, but 535 fires no redraw event.
            mail.camp = 2;
            UiManager.dispatchEvent(17000);
            return;
         }
         break;
      case 535:
         mailId = packet.readInt();
         if((mail = findMail(mailId)) != null) {
            mail.camp = 1;
            return;
         }
      }

   }

   /**
    * This is a linear search on the id in vipLevel and returns the first match or null.
    */
   private static ChatNameInfo findMail(int mailId) {
      Enumeration elements = mails.elements();

      while(elements.hasMoreElements()) {
         ChatNameInfo mail;
         if((mail = (ChatNameInfo)elements.nextElement()).vipLevel == mailId) {
            return mail;
         }
      }

      return null;
   }

   private static void removeMail(int mailId) {
      Enumeration elements = mails.elements();

      ChatNameInfo mail;
      // The loop only locates the mail, and removal happens after it ends, so the Vector is never
      // changed mid-enumeration.
      do {
         if(!elements.hasMoreElements()) {
            return;
         }
      } while((mail = (ChatNameInfo)elements.nextElement()).vipLevel != mailId);

      mails.removeElement(mail);
      UiManager.createPopup(new StringBuffer().append("\u90ae\u4ef6/Y0x00ff00").append(mail.title).append("y/\u5df2\u5220\u9664").toString(), 3000);
      UiManager.dispatchEvent(17000);
   }

   /**
    * The receiver is sent as an int id in message 523, unlike sendMail, which sends a name. No
    * local checks run besides the negative-id test.
    */
   public static void replyMail(int receiverId, String title, String content, Object[] attachment) {
      if(receiverId < 0) {
         UiManager.createPopup("\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728", 3000);
         return;
      } else {
         try {
            // keeps the IOException handler valid for the compiler
            if(false) {
               throw (IOException)null;
            }

            PacketWriter writer;
            (writer = PacketWriter.obtain((short)523)).writeInt(receiverId);
            writer.writeUTF(title);
            writer.writeUTF(content);
            if(attachment == null) {
               writer.writeByte(0);
            } else {
               attachItems(attachment, writer);
            }

            NetworkClient.queuePacket(writer);
         } catch (IOException ex) {
            System.out.println("MailManager.replyMail()");
            ex.printStackTrace();
         }

      }
   }

   public static void sendMail(String receiver, String title, String content, Object[] attachment) {
      boolean canSend = true;
      // receiver and title must be non-null, since trim is called on them. The checks run in order
      // and stop at the first failure. A missing attachment is allowed and only logged.
      if(TextList.isBlank(receiver.trim())) {
         UiManager.createPopup("\u6536\u4fe1\u4eba\u4e0d\u80fd\u4e3a\u7a7a", 3000);
         canSend = false;
      } else if(TextList.isBlank(title.trim())) {
         UiManager.createPopup("\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a", 3000);
         canSend = false;
      } else if(receiver.equals(GameState.instance.name)) {
         UiManager.createPopup("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u9001\u90ae\u4ef6", 3000);
         canSend = false;
      } else if(attachment == null) {
         System.out.println("MailManager.checkSendMailCondition()  \u6ca1\u6709\u7269\u54c1\u6216\u91d1\u94b1\u9644\u4ef6");
      } else {
         Attachment info;
         byte type;
         // attachment[0] is always an Attachment. For type 2, attachment[1] is an Integer slot
         // into ownedItems, and the amount must not exceed that item's count. For type 1, the
         // amount is compared with the player's gold.
         if((type = (info = (Attachment)attachment[0]).type) == 2) {
            int slot = ((Integer)attachment[1]).intValue();
            Item item = GameItemManager.ownedItems[slot];
            if(info.amount > item.count) {
               UiManager.createPopup("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u7269\u54c1", 3000);
               canSend = false;
            }
         } else if(type == 1 && info.amount > GameState.instance.gold) {
            UiManager.createPopup("\u91d1\u5e01\u4e0d\u8db3\uff01", 3000);
            canSend = false;
         }
      }

      if(canSend) {
         try {
            // keeps the IOException handler valid for the compiler
            if(false) {
               throw (IOException)null;
            }

            PacketWriter writer;
            (writer = PacketWriter.obtain((short)520)).writeUTF(receiver);
            writer.writeUTF(title);
            writer.writeUTF(content);
            if(attachment == null) {
               writer.writeByte(0);
            } else {
               attachItems(attachment, writer);
            }

            NetworkClient.queuePacket(writer);
         } catch (IOException ex) {
            System.out.println("MailManager.sendMail()");
            ex.printStackTrace();
         }

      }
   }

   /**
    * The layout is a flag byte 1, then the type byte. Type 2 adds the slot and amount, and type 1
    * adds the amount; any other type sends the type alone. Mail with no attachment instead writes
    * a single 0 byte.
    */
   private static void attachItems(Object[] attachment, PacketWriter writer) {
      writer.writeByte(1);
      Attachment info;
      byte type = (info = (Attachment)attachment[0]).type;
      writer.writeByte(type);
      if(type == 2) {
         writer.writeInt(((Integer)attachment[1]).intValue());
         writer.writeInt(info.amount);
      } else if(type == 1) {
         writer.writeInt(info.amount);
      }

   }

   /**
    * Returns null rather than an empty array when there is no mail, so callers must test for null.
    */
   public static MenuItem[] listMails() {
      if(mails != null && mails.size() != 0) {
         MenuItem[] items = new MenuItem[mails.size()];
         Enumeration elements = mails.elements();

         int index = 0;

         while(elements.hasMoreElements()) {
            ChatNameInfo mail = (ChatNameInfo)elements.nextElement();
            MenuItem item;
            (item = new MenuItem()).initCells(3);
            item.id = mail.vipLevel;
            // The icon is chosen in order. An attachment gives 7, then status 2 gives 16 and
            // status 1 gives 15; status 0 and any other value give 3.
            int icon = 3;
            if(mail.ownerInfo != null) {
               icon = 7;
            } else if(mail.camp == 2) {
               icon = 16;
            } else if(mail.camp == 1) {
               icon = 15;
            } else if(mail.camp == 0) {
               icon = 3;
            }

            // Both numbers are joined as text, so an attached mail's icon value 7 is written as
            // "17" right after iconBase+10.
            item.setCell(0, new StringBuffer().append("/Z").append(GameResources.iconBase + 10).append(icon + 10).append("z/").toString());
            // Picks one of two coloured tags depending on whether the mail's id field is positive.
            item.setCell(1, mail.id > 0?"/Y0xffffff[\u73a9\u5bb6]y/":"/Y0xff0000[\u7cfb\u7edf]y/");
            item.setCell(2, new StringBuffer().append("(").append(mail.playerName).append(")").append(mail.title).toString());
            items[index++] = item;
         }

         // Listing the mails clears the new-mail bit that case 522 sets.
         ChatPanel.menuFlags &= -2;
         return items;
      } else {
         return null;
      }
   }

   public static ChatNameInfo getMail(int index) {
      // Only the upper bound is tested, so index must be non-negative.
      if(mails != null && mails.size() > index) {
         return (ChatNameInfo)mails.elementAt(index);
      } else {
         return null;
      }
   }

   public static void deleteMail(int index) {
      ChatNameInfo mail;
      if((mail = getMail(index)) == null) {
         return;
      } else if(mail.camp != 2 && mail.camp != 1) {
         PacketWriter writer;
         (writer = PacketWriter.obtain((short)524)).writeInt(mail.vipLevel);
         NetworkClient.queuePacket(writer);
      }
   }

   public static void takeAttachment(int index) {
      ChatNameInfo mail;
      if((mail = getMail(index)) == null) {
         return;
      } else {
         PacketWriter writer;
         (writer = PacketWriter.obtain((short)525)).writeInt(mail.vipLevel);
         NetworkClient.queuePacket(writer);
      }
   }

   public static void clearMails() {
      NetworkClient.queuePacket(PacketWriter.obtain((short)527));
   }

   public static void retrieveAttachment(ChatNameInfo mail) {
      if(mail == null) {
         return;
      } else if(mail.ownerInfo == null) {
         return;
      } else {
         PacketWriter writer;
         (writer = PacketWriter.obtain((short)530)).writeInt(mail.vipLevel);
         NetworkClient.queuePacket(writer);
      }
   }

   public static void reportMail(int index) {
      ChatNameInfo mail;
      if((mail = getMail(index)) == null) {
         return;
      } else if(mail.camp == 2) {
         return;
      } else {
         PacketWriter writer;
         (writer = PacketWriter.obtain((short)532)).writeInt(mail.vipLevel);
         NetworkClient.queuePacket(writer);
      }
   }

   public final void onEvent(int event, Object data) {
   }

   public static void clearAll() {
      if(mails != null) {
         mails.removeAllElements();
      }
   }
}
