/*
 * Keeps the client's copy of the player's guild and exchanges guild packets with the server.
 * Request methods check local conditions first, then queue an outgoing packet. The server's
 * answers come back through onMessage, which updates the shared static bang group and its member
 * array. Each reply that changes that state ends by dispatching UI event 18000. loadBangData must
 * have filled bang before the per-member handlers do anything, since most of them return early
 * while bang is null. The code treats index 0 of the member array as the leader.
 */
package unnamed;

public final class BangManager implements ResultListener, ResponseHandler {
   /**
    * Null means the local player has no guild; hasBang and most handlers test this before reading
    * or writing it.
    */
   public static ItemGroup bang;											// 勢力数据结构体
   /**
    * Item counts needed to upgrade, indexed in the same order as attrIds, so upgradeCosts[i] is
    * compared with getAttributeValue(i); it is replaced only when loadBangData receives a positive
    * count.
    */
   public static int[] upgradeCosts;							// 各种属性的物品消耗数量配置表
   /**
    * Compared by upgradeBang against bang.maxValue, which the offline notice in onMessage also
    * refreshes.
    */
   public static int upgradeActivityNeeded;					// 升级帮派需要的活跃度
   /**
    * Set from each guild data packet; upgradeBang refuses once bang.typeCode reaches it.
    */
   private static byte maxLevel;									// 实际帮派的最大等级
   /**
    * The order here fixes the positions used by getAttributeValue and upgradeCosts; the same four
    * ids pick the field to change when an attribute-change packet arrives.
    */
   public static int[] attrIds = {572, 584, 596, 608};  // 标记帮派各个属性 ID 的数组常量
   public static String[] rankTitles = {"精粹之珠", "流年之玉", "勇者之章", "王者之冠"};

   public BangManager() {
      // Subscribes to the twelve server reply types that onMessage switches on; a type missing
      // here never reaches the handler.
      EventBus.addListener((short) 371, this);
      EventBus.addListener((short) 374, this);
      EventBus.addListener((short) 376, this);
      EventBus.addListener((short) 378, this);
      EventBus.addListener((short) 380, this);
      EventBus.addListener((short) 384, this);
      EventBus.addListener((short) 386, this);
      EventBus.addListener((short) 388, this);
      EventBus.addListener((short) 389, this);
      EventBus.addListener((short) 391, this);
      EventBus.addListener((short) 392, this);
      EventBus.addListener((short) 394, this);
   }

   public final void onEvent(int eventType, Object data) {
   }

   // 处理服务器返回的帮派消息
   public final void onMessage(Packet p) {
      switch (p.type) {
         case 371: // 操作帮派
         {
            byte op;
            // A first byte of 0 means failure, and an error code byte follows for
            // showErrorMessage.
            if ((op = p.readByte()) == 0) {
               showErrorMessage(p);
            } else if (op == 1) {
               UiManager.openUI("UIBang");
            }

            break;
         }

         case 374: // 请求帮派数据返回 (打开帮派渲染)
         {
            loadBangData(p);
            break;
         }

         case 376: // 邀请加入帮派
         {
            byte op;
            if ((op = p.readByte()) == 0) {
               showErrorMessage(p);
            } else if (op == 1) {
               // A player already in a guild gets no popup, so the invite is neither accepted nor
               // declined.
               if (bang != null) {
                  System.out.println("BangManager.handleInvite() 已有帮派");
                  return;
               }

               int bangId = p.readInt();
               String inviterName = p.readString();
               int inviterId = p.readInt();
               String bangName = p.readString();
               // The int array {inviterId, bangId} is handed back to onResult when the player
               // answers, and onResult depends on this order.
               UiManager.createCallbackPopup(inviterName + "邀请您加入帮派/Y0x00ff00[" + bangName + "]y/，是否同意？", (short) -1, new int[]{inviterId, bangId}, this, (byte) 2, 130000);
            }

            break;
         }

         case 378: // 同意邀请加入帮派
         {
            if (hasBang()) {
               // Builds an array one slot longer, then adds the new member at the end. Because the
               // array grows on the end, the leader stays at index 0.
               GuildMember[] newMembers = new GuildMember[bang.items.length + 1];
               System.arraycopy(bang.items, 0, newMembers, 0, bang.items.length);
               int memberId = p.readInt();
               // A member id already present leaves the list untouched, so a repeated join notice
               // does not add a duplicate entry.
               if (bang.findItemById(memberId) != null) {
                  return;
               }

               GuildMember member;
               (member = new GuildMember()).score = memberId;
               member.rankLevel = p.readByte();
               member.memberName = p.readString();
               member.tier = p.readByte();
               newMembers[newMembers.length - 1] = member;
               bang.items = newMembers;
               UiManager.createPopup(member.memberName + "加入帮派！", 3000);
               UiManager.dispatchEvent(18000);
               return;
            }

            return;
         }

         case 380: // 设置成员阶级
         {
            // Both fields are read before the null check, so the packet is consumed even when
            // there is no guild.
            int memberId = p.readInt();
            byte newRank = p.readByte();
            if (bang == null) {
               return;
            }

            // A negative id signals failure; the error code byte follows in place of a valid
            // member.
            if (memberId < 0) {
               showErrorMessage(p);
            } else {
               GuildMember member;
               if ((member = bang.findItemById(memberId)) != null) {
                  byte oldRank = member.rankLevel;
                  member.rankLevel = newRank;
                  if (member.memberName.equals(GameState.instance.name)) {
                     // Only a strictly higher rank counts as a promotion; an equal or lower rank
                     // shows the demotion text.
                     if (newRank > oldRank) {
                        UiManager.createPopup("您在帮派中被升职为" + member.getRankTitle(), 3000);
                     } else {
                        UiManager.createPopup("您在帮派中被降职为" + member.getRankTitle(), 3000);
                     }
                  } else if (newRank > oldRank) {
                     UiManager.createPopup(member.memberName + "在帮派中被升职为" + member.getRankTitle(), 3000);
                  } else {
                     UiManager.createPopup(member.memberName + "在帮派中被降职为" + member.getRankTitle(), 3000);
                  }

                  UiManager.dispatchEvent(18000);
                  return;
               }

               return;
            }

            return;
         }

         case 384: // 移除帮派成员
         {
            int memberId = p.readInt();
            if (bang == null) {
               return;
            }

            if (memberId < 0) {
               showErrorMessage(p);
               return;
            }

            GuildMember member;
            if ((member = bang.findItemById(memberId)) != null) {
               // Matching is by name. When the removed member is the local player, the whole guild
               // is dropped rather than one entry.
               if (member.memberName.equals(GameState.instance.name)) {
                  bang = null;
                  UiManager.createPopup("您已经被移除帮派", 3000);
               } else {
                  bang.removeItemById(memberId);
                  UiManager.createPopup(member.memberName + "已经被移除帮派", 3000);
               }

               UiManager.dispatchEvent(18000);
               return;
            }

            return;
         }

         case 386: // 退出帮派
         {
            int memberId = p.readInt();
            if (bang == null) {
               return;
            }

            GuildMember member;
            if ((member = bang.findItemById(memberId)) != null) {
               // As with removal, the local player leaving clears bang completely, so hasBang
               // becomes false.
               if (member.memberName.equals(GameState.instance.name)) {
                  bang = null;
                  UiManager.createPopup("退出帮派成功", 3000);
               } else {
                  bang.removeItemById(memberId);
                  UiManager.createPopup(member.memberName + "已退出帮派", 3000);
               }

               UiManager.dispatchEvent(18000);
               return;
            }

            return;
         }

         case 388: // 移交帮主
         {
            int newBangMasterId;
            // A negative id means the transfer failed and nothing follows to read; any other id
            // goes to makeLeader.
            if ((newBangMasterId = p.readInt()) >= 0) {
               makeLeader(newBangMasterId);
            }

            return;
         }

         case 389: // 帮派成员上下线
         {
            if (bang == null) {
               return;
            }

            int memberId = p.readInt();
            GuildMember member;
            if ((member = bang.findItemById(memberId)) != null) {
               byte state;
               // State 0 is offline and carries an extra int that overwrites bang.maxValue, the
               // figure upgradeBang checks against upgradeActivityNeeded; state 1 is online and
               // has no extra field.
               if ((state = p.readByte()) == 0) {
                  bang.setItemState(memberId, (byte) 0);
                  int currentBangValue = p.readInt();
                  bang.maxValue = currentBangValue;
                  ChatPanel.addSystemMessage("帮派成员[" + member.memberName + "]已离线");
               } else if (state == 1) {
                  bang.setItemState(memberId, (byte) 1);
                  ChatPanel.addSystemMessage("帮派成员[" + member.memberName + "]刚刚上线");
               }

               UiManager.dispatchEvent(18000);
               return;
            }

            return;
         }

         case 391: // 帮派贡献物品
         {
            if (p.readByte() == 0) {
               showErrorMessage(p);
            } else {
               UiManager.createPopup("贡献物品成功！", 3000);
            }

            return;
         }

         case 392: // 帮派属性变换
         {
            if (bang == null) {
               return;
            }

            int attributeId = p.readInt();
            int cnt = p.readInt();
            // The delta may be negative and each field is clamped at zero, for example value 5
            // with cnt -8 gives -3, stored as 0. An unknown id changes nothing but still
            // dispatches the event.
            switch (attributeId) {
               case 572:
                  bang.value += cnt;
                  if (bang.value < 0) {
                     bang.value = 0;
                  }
                  break;

               case 584:
                  bang.amount += cnt;
                  if (bang.amount < 0) {
                     bang.amount = 0;
                  }
                  break;

               case 596:
                  bang.cost += cnt;
                  if (bang.cost < 0) {
                     bang.cost = 0;
                  }
                  break;

               case 608:
                  bang.minValue += cnt;
                  if (bang.minValue < 0) {
                     bang.minValue = 0;
                  }
            }

            UiManager.dispatchEvent(18000);
            return;
         }

         case 394: // 帮派升级请求
         {
            if (bang == null) {
               return;
            }

            // No local state changes here; the upgraded values arrive through other packets.
            if (p.readByte() == 1) {
               UiManager.createPopup("帮派升级操作成功", 3000);
            } else {
               showErrorMessage(p);
            }

            return;
         }
      }

   }

   // 设置某个成员为帮主
   private static void makeLeader(int memberId) {
      if (bang == null) {
         return;
      }

      // 循环找到这个 id 所在的数组索引
      for (int i = 0; i < bang.items.length; ++i) {
         if (bang.items[i].score == memberId) {
            GuildMember tempMember = bang.items[0];
            // The old leader's rank must be reset before index 0 is overwritten, because
            // tempMember is the only remaining reference to it.
            tempMember.rankLevel = 0;
            bang.items[0] = bang.items[i];
            bang.items[0].rankLevel = 4;
            bang.items[i] = tempMember;
            UiManager.dispatchEvent(18000);
            if (bang.items[0].memberName.equals(GameState.instance.name)) {
               UiManager.createPopup("您已成为帮主", 3000);
               return;
            }

            UiManager.createPopup(bang.items[0].memberName + "已成为帮主", 3000);
            return;
         }
      }

   }

   /**
    * A player who already has a guild just gets the guild UI. Otherwise the request needs rank 25
    * or higher and at least one item 558 in container 0. Packet 370 carries no body, and the
    * server's answer arrives as type 371.
    */
   public static void tryCreateBang() {
      boolean creatable = true;
      if (hasBang()) {
         UiManager.openUI("UIBang");
      } else {
         PacketWriter pw;
         if (GameState.instance.rank < 25) {
            System.out.println("BangManager.checkCreateBang() 您的级别不足，需要达到30级" + GameState.instance.rank);
            UiManager.createPopup("您的级别不足，需要达到25级", 3000);
            creatable = false;
         } else if ((GameItemManager.countItems((byte) 0, 558) <= 0)) {
            System.out.println("BangManager.checkCreateBang() 您需要[帮派创建符]");
            UiManager.createPopup("您可以使用/Y0x00ff00帮派创建符y/创建帮派或者被邀请加入某一帮派", 5000);
            creatable = false;
         }

         if (creatable) {
            pw = PacketWriter.obtain((short) 370);
            NetworkClient.queuePacket(pw);
         }
      }
   }

   // 客户端leader是否拥有帮派
   public static boolean hasBang() {
      return (bang != null);
   }

   // 请求创建帮派
   public static boolean createBang(String bangName) {
      boolean created = true;
      if (TextList.isBlank(bangName)) {
         UiManager.createPopup("请输入帮派名称", 3000);
         created = false;
      } else if (bangName.length() < 2) {
         UiManager.createPopup("帮派名称不能少于2个字", 3000);
         created = false;
      } else if (bangName.length() > 7) {
         UiManager.createPopup("帮派名称不能大于7个字", 3000);
         created = false;
      }

      if (!created) {
         return false;
      } else {
         PacketWriter pw;
         (pw = PacketWriter.obtain((short) 372)).writeUTF(bangName);
         NetworkClient.queuePacket(pw);
         return true;
      }
   }

   // 更新帮派数据
   public static void loadBangData(Packet p) {
      // The existing group object is reused, so any field not reread below keeps its earlier
      // value.
      if (bang == null) {
         bang = new ItemGroup();
      }

      bang.id = p.readInt();
      bang.typeCode = p.readByte();
      bang.state = p.readByte();
      bang.name = p.readString();
      bang.value = p.readInt();
      bang.amount = p.readInt();
      bang.cost = p.readInt();
      bang.minValue = p.readInt();
      bang.maxValue = p.readInt();
      bang.level = p.readInt();
      bang.count = p.readInt();
      bang.index = p.readInt();
      byte attrsCount;
      // The count is a signed byte, so at most 127 costs are read; a count of zero or less leaves
      // the previous upgradeCosts in place.
      if ((attrsCount = p.readByte()) > 0) {
         upgradeCosts = new int[attrsCount];

         for (int i = 0; i < attrsCount; ++i) {
            upgradeCosts[i] = p.readInt();
         }
      }

      upgradeActivityNeeded = p.readInt();
      maxLevel = p.readByte();
      byte count;
      // As above, a count of zero or less keeps the previous member array. The server's order is
      // kept, which puts the leader first.
      if ((count = p.readByte()) > 0) {
         bang.items = new GuildMember[count];

         for (int i = 0; i < count; ++i) {
            GuildMember member;
            (member = new GuildMember()).score = p.readInt();
            member.memberName = p.readString();
            // The rank comes before tier here, while the join packet in onMessage has them in the
            // opposite order.
            member.rankLevel = p.readByte();
            member.tier = p.readByte();
            bang.items[i] = member;
         }
      }

      UiManager.dispatchEvent(18000);
   }

   // 给当前场景怪物选中的玩家发送邀请加入帮派
   public static void inviteCurrentScene() {
      if (GameState.instance == null) {
         return;
      }

      if (GameState.selectedTarget == null) {
         return;
      }

      // 要被邀请的玩家的全局id
      int targetObjId = GameState.selectedTarget.objectId;
      // The empty name is replaced inside invitePlayer when the target sprite can be found.
      invitePlayer(targetObjId, "");
   }

   // 给指定id的玩家发送邀请加入帮派
   public static void invitePlayer(int objectId, String playerName) {
      if (objectId > 0) {
         GameObjectView target;
         if ((target = SpriteManager.getSprite(objectId)) != null) {
            playerName = target.name;
         }
      }

      if (bang == null) {
         UiManager.createPopup("暂无帮派", 3000);
         return;
      }

      if (bang.findItemByName(playerName) != null) {
         UiManager.createPopup("[" + playerName + "]已加入帮派，无需再次邀请", 3000);
         return;
      }

      PacketWriter pw;
      (pw = PacketWriter.obtain((short) 375)).writeInt(objectId);
      if (objectId < 0) {
         pw.writeUTF(playerName);
      }

      NetworkClient.queuePacket(pw);
   }

   /**
    * Receives the player's answer to the invite popup from onMessage. Accepting sends 1, bangId
    * and inviterId. Declining sends 0 and bangId only. Anything other than an array of at least
    * two ints sends nothing.
    */
   public final void onResult(boolean isOk, int return_code, Object object_arg) {
      PacketWriter pw = PacketWriter.obtain((short) 377);
      int[] temp = (int[]) object_arg;
      if (temp == null) {
         return;
      } else if (temp.length < 2) {
         return;
      } else if (isOk) {
         pw.writeByte(1);
         pw.writeInt(temp[1]);
         pw.writeInt(temp[0]);
      } else {
         pw.writeByte(0);
         pw.writeInt(temp[1]);
      }

      NetworkClient.queuePacket(pw);
   }

   // 渲染成员列表
   public static MenuItem[] buildMemberList() {
      if (!hasBang()) {
         return null;
      }

      MenuItem[] items = new MenuItem[bang.items.length];

      for (int i = 0; i < bang.items.length; ++i) {
         GuildMember member;
         if ((member = bang.items[i]) != null) {
            MenuItem item;
            (item = new MenuItem()).initCells(3);
            item.id = member.score;
            item.setCell(0, member.memberName);
            item.setCell(1, member.getRankTitle());
            String state2;
            // A tier of 0 is shown as offline and any other value as online.
            if (member.tier == 0) {
               state2 = "/Y0xdddddd离线y/";
            } else {
               state2 = "/Y0x00ff00在线y/";
            }

            item.setCell(2, state2);
            items[i] = item;
         }
      }

      return items;
   }

   // 改变帮派成员阶级
   public static void sendSetMemberRank(int memberId, byte newRank) {
      if (bang == null) {
         return;
      }

      PacketWriter pw;
      (pw = PacketWriter.obtain((short) 379)).writeInt(memberId);
      pw.writeInt(bang.id);
      pw.writeByte(newRank);
      NetworkClient.queuePacket(pw);
   }

   // 请求将成员踢出帮派
   public static void kickMember(int memberId) {
      if (bang == null) {
         return;
      }

      PacketWriter pw;
      (pw = PacketWriter.obtain((short) 383)).writeInt(memberId);
      pw.writeInt(bang.id);
      NetworkClient.queuePacket(pw);
   }

   // 退出当前所在帮派
   public static void leaveBang() {
      if (bang == null) {
         return;
      }

      // The entry at index 0 is taken as the leader, who may not leave and must hand over the role
      // first.
      if (bang.items[0].memberName.equals(GameState.instance.name)) {
         UiManager.createPopup("帮主不能退出帮派，请先变更帮主", 3000);
      } else {
         NetworkClient.queuePacket(PacketWriter.obtain((short) 385));
      }
   }

   // 移交帮主
   public static void abdicate(GuildMember member) {
      if (member == null) {
         return;
      }

      if (bang == null) {
         return;
      }

      // Choosing oneself does nothing apart from a console line, and no request is sent.
      if (member.memberName.equals(GameState.instance.name)) {
         System.out.println("BangManager.abdicate() 您已是帮主");
         return;
      }

      PacketWriter pw;
      (pw = PacketWriter.obtain((short) 387)).writeInt(member.score);
      NetworkClient.queuePacket(pw);
   }

   // 帮派贡献物品
   public static void donateItem(int itemTypeCode, int count) {
      // Checks the count held in container 0 before sending. A count of zero or less always passes
      // this check. The result arrives as type 391.
      if (count > GameItemManager.countItems((byte) 0, itemTypeCode)) {
         UiManager.createPopup("您没有足够数量的物品", 3000);
         return;
      }

      PacketWriter pw;
      (pw = PacketWriter.obtain((short) 390)).writeInt(itemTypeCode);
      pw.writeInt(count);
      NetworkClient.queuePacket(pw);
   }

   // 升级帮派
   public static void upgradeBang() {
      if (bang == null) {
         return;
      }

      if (bang.typeCode >= maxLevel) {
         UiManager.createPopup("帮派已是最高级别，不需要升级", 3000);
         return;
      }

      for (int i = 0; i < attrIds.length; ++i) {
         if (getAttributeValue(i) < upgradeCosts[i]) {
            UiManager.openSimplePopup("所需物品数量不足，不能进行帮派升级。");
            return;
         }
      }

      if (bang.maxValue < upgradeActivityNeeded) {
         UiManager.createPopup("帮派活跃度不足", 3000);
         return;
      }

      NetworkClient.queuePacket(PacketWriter.obtain((short) 393));
   }

   // 取得帮派属性
   public static int getAttributeValue(int position) {
      int result = 0;
      if (bang == null) {
         return 0;
      }

      switch (attrIds[position]) {
         case 572:
            result = bang.value;
            break;

         case 584:
            result = bang.amount;
            break;

         case 596:
            result = bang.cost;
            break;

         case 608:
            result = bang.minValue;
      }

      return result;
   }

   // 显示服务器返回的错误码
   public static void showErrorMessage(Packet p) {
      switch (p.readByte()) {// 服务器返回的错误码
         case 0: // 帮派名称过短
            UiManager.createPopup("帮派名称太短", 3000);
            return;

         case 1: // 帮派名称过长
            UiManager.createPopup("帮派名称太长", 3000);
            return;

         case 2: // 帮派名称为空
            UiManager.createPopup("帮派名称空", 3000);
            return;

         case 3: // 帮派名称中包含非法词汇
            UiManager.createPopup("帮派名称中包含非法词汇，帮派创建失败", 3000);
            return;

         case 4: // 已经有同名帮派存在
            UiManager.createPopup("已经有同名帮派存在,帮派创建失败", 3000);
            return;

         case 5: // 级别不足
            UiManager.createPopup("您的级别不足，需要达到30级", 3000);
            return;

         case 6: // 没有帮派创建符
            UiManager.createPopup("需要物品[帮派创建符]558", 3000);
            return;

         case 7: // 已经有帮派存在
            UiManager.createPopup("您已经拥有帮派了", 3000);
            return;

         case 8: // 使用物品失败
            UiManager.createPopup("使用物品[帮派创建符]失败！558", 3000);
            return;

         case 9: // 其他玩家已经离线
            UiManager.createPopup("玩家已离线", 3000);
            return;

         case 10: // 玩家处于不同阵营
            UiManager.createPopup("玩家处于不同阵营", 3000);
            return;

         case 11: // 不是帮主
            UiManager.createPopup("您不是帮主", 3000);
            return;

         case 12: // 帮派人数已达上限
            UiManager.createPopup("帮派人数已达上限", 3000);
            return;

         case 13: // 没有权限
            UiManager.createPopup("没有权限", 3000);
            return;

         case 14: // 阶级级别太低
            UiManager.createPopup("阶级级别太低", 3000);
            return;

         case 15: // 已是最低阶级级别
            UiManager.createPopup("已是最低阶级级别", 3000);
            return;

         case 16: // 长老人数已达上限
            UiManager.createPopup("长老人数已达上限", 3000);
            return;

         case 17: // 副帮人数已达上限
            UiManager.createPopup("副帮人数已达上限", 3000);
            return;

         case 18: // 贡献物品失败
            UiManager.createPopup("贡献物品失败", 3000);
            return;

         case 19: // 帮派已经是最高级别，不需要升级
            UiManager.createPopup("帮派已经是最高级别，不需要升级", 3000);
            return;

         case 20: // 目标已经是帮派成员，不需要再次邀请
            UiManager.createPopup("目标已经是帮派成员，不需要再次邀请", 3000);
            return;

         case 21: // 拒绝了您的帮派邀请
            UiManager.createPopup("/Y0x00ff00" + p.readString() + "y/拒绝了您的帮派邀请", 3000);
            return;

         case 22: // 目标已加入其它帮派
            UiManager.createPopup("目标已加入其它帮派", 3000);
            return;

         case 23: // 目标已将你屏蔽
            UiManager.createPopup("目标已将你屏蔽", 3000);
            return;

         case 24: // 请求尚未返回，请等待对方回复
            UiManager.createPopup("请求尚未返回，请等待对方回复", 3000);
      }
   }
}
