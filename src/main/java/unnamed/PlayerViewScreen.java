/*
 * Shows another player's profile and equipment. onEnter registers for reply type 1163, then queues
 * a request of type 1162 carrying the static playerId. onMessage fills a Player, the avatar and
 * the info text from the reply and sets state 1, or sets state 2 and hides the screen when the id
 * is -1. In state 1, onUpdate moves a cursor over twelve equipment cells and opens the item popup
 * or the action menu, and paintScreen draws the cells, tooltip and avatar. The game stays paused
 * from onEnter until onExit resumes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerViewScreen extends UiScreen implements ResponseHandler
{
   public void onEnter()
   {
      EventBus.addListener((short) 1163, this);
      titleLabel = new DialogWindow(DialogWindow.FRAME_7, "查看玩家");
      // state is static, so every instance shares it; at 0, paintScreen draws only the title until
      // the reply arrives.
      state = 0;
      UiManager.openMainScreen();

      PacketWriter pw = PacketWriter.obtain((short) 1162);
      pw.writeInt(playerId);
      NetworkClient.queuePacket(pw);
      // slotIcons and slotNames are indexed by display cell; entry 5 of slotIcons is replaced in
      // onMessage once subIndex is known.
      slotIcons = new byte[]{3, 7, 4, 8, 11, -1, 9, 5, 0, 2, 6, 10};
      slotNames = new String[]{"肩部", "手腕", "戒指", "头盔", "胸甲", "武器", "项链", "裤子", "盾牌", "法宝", "披风", "鞋子"};
      // slotOrder maps a display cell to an index in playerInfo.slots; for example, cell 1 shows
      // slots[5].
      slotOrder = new byte[]{0, 5, 11, 1, 3, 7, 4, 9, 8, 2, 6, 10};
      GameState.instance.pause();
   }

   public void onExit()
   {
      EventBus.removeListener((short) 1163, this);
      GameState.instance.resume();
   }

   /**
    * Receives 29000 and the five command codes that openActionMenu hands to Menu2; every case
    * except 29000 uses playerInfo, which only a successful reply sets.
    */
   public void onKey(final int key)
   {
      switch (key)
      {
      case 29000:
         openActionMenu();
         break;

      case 1880:
         openItemMenu();
         break;

      case 1890:
         // These two cases differ only in the char code passed with the player name.
         FriendList.sendAddByName(playerInfo.name, '\106');
         break;

      case 1900:
         FriendList.sendAddByName(playerInfo.name, '\102');
         break;

      case 1910:
         TeamManager.sendInvite(playerInfo.accountId, "");
         break;

      case 1920:
         ChatPanel.getInstance();
         ChatPanel.openPlayerMenu(playerInfo);
         break;
      }
   }

   public void onUpdate()
   {
      // Cursor and menu input is taken only after the reply has built playerInfo, infoPanel and
      // avatar.
      if (state == 1)
      {
         if (popupOpen)
         {
            popupMenu.reset();
            if (KeyState.consumeAny())
               popupOpen = false;
         }

         if (checkInput(9, true))
            openActionMenu();

         if (checkInput(4, true))
            openItemMenu();

         infoPanel.update();
         avatar.update();

         // move the slot cursor; wraps around at both ends
         if (checkInput(2, true))
            selectedSlot -= 3;
         else if (checkInput(3, true))
            selectedSlot += 3;
         else if (checkInput(0, true))
            selectedSlot--;
         else if (checkInput(1, true))
            selectedSlot++;

         // Wrapping jumps to the far end rather than keeping the column: from cell 1, a -3 step
         // gives -2, which becomes 11; from 10, a +3 step gives 13, which becomes 0.
         if (selectedSlot < 0)
            selectedSlot = (byte)(slotOrder.length - 1);
         else if (selectedSlot >= slotOrder.length)
            selectedSlot = 0;
      }

      // Input 10 closes the screen in any state, even while the reply is still awaited.
      if (checkInput(10, true))
      {
         UiManager.closeLoading();
         hide();
      }

      // Clearing every key each frame stops one press from acting again on the next update.
      KeyState.clearAll();
   }

   /**
    * The popup is built once and reused; an empty slot opens nothing.
    */
   private void openItemMenu()
   {
      if (popupMenu == null)
         popupMenu = new ItemInfoPanel();

      Item it = playerInfo.slots[slotOrder[selectedSlot]];
      if (it != null)
      {
         popupMenu.setItem(it, (byte) 4);
         popupOpen = true;
      }
   }

   private void openActionMenu()
   {
      // CMDS, LABELS and DISABLED are parallel arrays, and the chosen command comes back through
      // onKey.
      final int[] CMDS = {1880, 1890, 1900, 1910, 1920};
      final String[] LABELS = {"查看装备", "加为好友", "屏蔽玩家", "组队邀请", "密语聊天"};
      final byte[] DISABLED = {0, 0, 0, 0, 0};

      // When ownerId fails this check, only the first entry stays enabled.
      if (!GameState.isTargetType(playerInfo.ownerId))
      {
         DISABLED[1] = DISABLED[2] = DISABLED[3] = DISABLED[4] = 1;
      }

      Menu2 menu = new Menu2(CMDS, LABELS, DISABLED, this);
      UiManager.pushWindow(menu);
   }

   public void onMessage(final Packet pkt)
   {
      switch (pkt.type)
      {
      case 1163:
         // Fields must be read in this order: id, account id, name, rank, ownerId, subIndex,
         // title, artistId, a count of text lines, then account id again (overwriting the first
         // read), then the items.
         int id = pkt.readInt();
         if (id == -1)
         {
            state = 2;
            UiManager.openSimplePopup("玩家不在线");
            UiManager.closeLoading();
            hide();
            return;
         }

         playerInfo = new Player();
         playerInfo.objectId = id;
         playerInfo.accountId = pkt.readInt();
         playerInfo.name = pkt.readString();
         playerInfo.rank = pkt.readByte();
         playerInfo.ownerId = pkt.readByte();
         playerInfo.subIndex = pkt.readByte();
         playerInfo.title = pkt.readString();
         playerInfo.artistId = pkt.readByte();

         final byte LEN = pkt.readByte();
         StringBuffer other_msg = new StringBuffer();

         for (int i = 0; i < LEN; i++)
         {
            other_msg.append(pkt.readString());
            other_msg.append('\n');
         }

         playerInfo.accountId = pkt.readInt();
         ItemLoader.loadItems(playerInfo, pkt);
         state = 1;

         // the empty weapon slot icon depends on the race
         int weaponIcon;
         // subIndex 1, 2 and 3 give frames 4, 6 and 2, and any other value gives 0; the frame
         // becomes the empty icon of weapon cell 5.
         switch (playerInfo.subIndex)
         {
         case 1:
            weaponIcon = 4;
            break;

         case 2:
            weaponIcon = 6;
            break;

         case 3:
            weaponIcon = 2;
            break;

         default:
            weaponIcon = 0;
            break;
         }
         slotIcons[5] = (byte) weaponIcon;

         if (avatar == null)
            avatar = new AvatarView();

         avatar.setModel(GameResources.getArtistModel(playerInfo.artistId));
         avatar.animState = playerInfo.messageSink.animState;
         avatar.setState(0);

         StringBuffer msg = new StringBuffer();
         msg.append("角色名称：");
         msg.append(playerInfo.name);
         msg.append("\n");
         msg.append("等级：");
         msg.append(playerInfo.rank);
         msg.append("\n");
         msg.append("职业：");
         msg.append(playerInfo.getTypeName());
         msg.append("\n");
         msg.append("帮派：");
         msg.append(playerInfo.title);
         msg.append("\n");
         msg.append(other_msg.toString());

         // The panel is placed at 320,70 with a size of 280 by 280, and its text is set only when
         // it is first created, so a later reply on the same instance keeps the earlier text.
         if (infoPanel == null)
         {
            infoPanel = new InfoPanel();
            infoPanel.x = 320;
            infoPanel.y = 70;
            infoPanel.width = 280;
            infoPanel.height = 280;
            infoPanel.setText(msg.toString());
         }
         UiManager.closeLoading();
      }
   }

   public boolean handleTouch(final int x, final int y)
   {
      // A tap that the open popup does not handle closes it and consumes the touch; a tap it
      // handles goes on to the checks below.
      if ((popupOpen) && (popupMenu != null))
      {
         if (!popupMenu.handleClick(x, y))
         {
            popupOpen = false;

            return true;
         }
      }

      if (super.handleTouch(x, y))
         return true;

      if (infoPanel != null && infoPanel.handleTouch(x, y))
         return true;

      // The first tap on a cell selects it and moves the tooltip to the cell's lower-right corner;
      // a tap on the already selected cell opens the action menu once data has loaded.
      for (int i = 0; i < slotPositions.length; i++)
      {
         if (GraphicUtil.isPointInRect(x, y, slotPositions[i][0], slotPositions[i][1], IconRenderer.cellWidth, IconRenderer.cellHeight))
         {
            if (i == selectedSlot)
            {
               if (playerInfo != null)
                  openActionMenu();
            }
            else
            {
               selectedSlot = (byte) i;
               tipText = slotNames[i];
               tipX = (slotPositions[i][0] + IconRenderer.cellWidth);
               tipY = (slotPositions[i][1] + IconRenderer.cellHeight);
            }
            return true;
         }
      }
      return false;
   }

   public void paintScreen(final Graphics g)
   {
      // The timer counts 80 down to 0, then the next paint advances the frame and reloads it, so
      // the frame steps once every 81 paints.
      if (blinkTimer > 0)
         blinkTimer--;
      else if (avatar != null)
      {
         // Frames cycle 0, 1, 2, 1, 0; blinkOn tells the two passes through frame 1 apart and is
         // passed to avatar.paint.
         switch (avatar.state)
         {
         case 0:
            avatar.state = 1;
            blinkOn = false;
            break;

         case 1:
            if (blinkOn)
            {
               avatar.state = 0;
               blinkOn = false;
            }
            else
            {
               avatar.state = 2;
            }
            break;

         case 2:
            avatar.state = 1;
            blinkOn = true;
         }

         avatar.applyFrame();
         blinkTimer = 80;
      }

      titleLabel.paint(g);

      switch (state)
      {
      case 1:
         avatar.paint(g, 115, 220, blinkOn);

         Item item = null;
         for (int i = 0; i < 12; i++)
         {
            GraphicUtil.drawIcon(g, slotPositions[i][0], slotPositions[i][1]);

            byte slotId = slotOrder[i];
            if (playerInfo.slots != null && slotId < playerInfo.slots.length)
               item = playerInfo.slots[slotId];

            if (item == null)
            {
               // An empty weapon cell uses the weapon sheet with its own frame and a 1 px inset;
               // other empty cells use the equipment sheet with a 2 px x inset.
               if (i == 5)
                  IconRenderer.drawIcon(GameResources.WEAPON_SLOT_ICON, g, slotPositions[i][0] + 1, slotPositions[i][1] + 1, -1, ANCHOR_LEFT, slotIcons[i], false);
               else
                  IconRenderer.drawIcon(GameResources.EQUIP_SLOT_ICON, g, slotPositions[i][0] + 2, slotPositions[i][1] + 1, -1, ANCHOR_LEFT, slotIcons[i], false);
            }
            else
            {
               // A filled cell draws a background chosen by rarity, then the item's own icon
               // picked by kind and index.
               IconRenderer.drawIconWithBadge(GameResources.WEAPON_SLOT_ICON, g, slotPositions[i][0] + 1, slotPositions[i][1] + 1, -1, 0,
                  Item.getImage(item.rarity), true, (byte) 0);

               IconRenderer.drawIcon(item.getKind(), g, slotPositions[i][0], slotPositions[i][1], -1, 0, item.index,
                  true);
            }

            // The tooltip is rebuilt each paint from the selected cell; the head animation is
            // advanced only here, once per paint.
            if (i == selectedSlot)
            {
               if (item == null)
               {
                  tipText = slotNames[i];
                  tipX = (slotPositions[i][0] + IconRenderer.cellWidth);
                  tipY = (slotPositions[i][1] + IconRenderer.cellHeight);
               }
               else
               {
                  tipText = item.name;
                  tipX = (slotPositions[i][0] + IconRenderer.cellWidth);
                  tipY = (slotPositions[i][1] + IconRenderer.cellHeight);
               }

               Animation anim = GameResources.getAnimation(GameResources.ANIM_HEAD);
               anim.draw(g, slotPositions[i][0] - 1, slotPositions[i][1] - 1, ANCHOR_LEFT, false);
               anim.advance();
            }
         }

         infoPanel.paint(g);

         g.setColor(16777215);
         // The tooltip box is the text width plus 10 wide, drawn 10 px left of and 10 px below the
         // anchor, with the text inset 5 px.
         final int width = GraphicUtil.font.stringWidth(tipText) + 10;
         final int height = GraphicUtil.fontHeight;
         GraphicUtil.drawItemMessageBox(g, GameResources.tipSprite, tipX - 10, tipY + 10, width, height, false);
         g.setColor(0);
         g.drawString(tipText, tipX - 5, tipY + 10, ANCHOR_LEFT);

         // The popup is painted last so it sits above the cells and the tooltip.
         if (popupOpen)
            popupMenu.paint(g);
         break;

      case 2:
         g.setColor(16776960);
         g.drawString("玩家不在线", MainGameCanvas.screenCenterX, GraphicUtil.marginY, ANCHOR_CENTER);
      }
   }

   private static byte state;
   /**
    * Must be set before the screen is entered, because onEnter sends it in the request.
    */
   public static int playerId;
   private Player playerInfo;
   private DialogWindow titleLabel;
   private AvatarView avatar;
   private byte[] slotIcons;
   private String[] slotNames;
   private byte[] slotOrder;
   private String tipText;
   private int tipX;
   private int tipY;
   private byte selectedSlot;
   private InfoPanel infoPanel;
   private ItemInfoPanel popupMenu;
   private boolean popupOpen;
   /**
    * Twelve cells: four across at y 88 and at y 248, and only the left and right columns at y 141
    * and y 193 (cells 4 to 7).
    */
   private int[][] slotPositions = {{28, 88}, {72, 88}, {116, 88}, {160, 88}, {28, 141}, {160, 141}, {28, 193}, {160, 193}, {28, 248}, {72, 248}, {116, 248}, {160, 248}};
   private int blinkTimer = 80;
   private boolean blinkOn;
}
