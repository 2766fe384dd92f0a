/*
 * Paged list of the player's buffs, read straight from GameState.instance.buffs and shown pageSize
 * rows at a time, with a selected row that wraps at both ends. Opening a buff shows its cached
 * description; if none is cached, it requests one with message 1182, and the 1183 reply fills the
 * cache and shows it. The static tickAndDraw counts down buff timers, removes expired buffs and
 * posts event -1400, which an open list handles by re-paging. onEnter registers both listeners and
 * onExit removes them, so the two calls must be paired.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BuffListScreen extends UiScreen implements ResponseHandler {
   /**
    * Static, so it is shared by every instance. It stays 1 unless platform 10's onEnter recomputes
    * it from the screen height.
    */
   private static byte pageSize = 1;
   private ScrollBar scroll;
   private byte pageIndex;
   private int selectedIndex;
   private DialogWindow menu;
   /**
    * tickAndDraw pre-increments totalTime and acts only once it exceeds 12. That means one
    * countdown step every 13 calls, after which totalTime resets to 0.
    */
   private static int deductInt = 12;
   private static int totalTime = 0;
   private int originX;
   private int originY;
   private int textWidth;
   private ScrollingText marquee;
   private boolean marqueeReset;
   private int rowWidth;
   /**
    * Set to 6 only on platform 10. Otherwise it stays 0, and tickAndDraw then draws no HUD icons.
    */
   private static byte maxVisibleBuffs;

   public final void onExit() {
      EventBus.removeListener((short)-1400, this);
      EventBus.removeListener((short)1183, this);
   }

   /**
    * Wraps the selection and derives the page from it. Going past the end returns to 0, and going
    * below 0 jumps to the last buff, or 0 if the list is empty. Example: selected 7 with pageSize
    * 3 gives page 2.
    */
   private void updatePage() {
      if (selectedIndex >= GameState.instance.buffs.size()) {
         selectedIndex = 0;
      }

      if (selectedIndex < 0) {
         selectedIndex = Math.max(0, GameState.instance.buffs.size() - 1);
      }

      // Forces the marquee to be rebuilt for the newly selected name on the next paint.
      marqueeReset = true;
      pageIndex = (byte)(selectedIndex / pageSize);
   }

   public final void onKey(int key) {
      switch(key) {
      // Key code 29000 opens the detail of the selected buff.
      case 29000:
         showDetail();
      default:
      }
   }

   public final void paintScreen(Graphics g) {
      switch(GameConfig.platform) {
      case 10:
         menu.paint(g);
         break;
      default:
      }

      // Exclusive end index of the current page, clamped below to the list size.
      int end = (pageIndex + 1) * pageSize;
      int size = GameState.instance.buffs.size();
      if (size == 0) {
         g.drawString("没有附加状态", MainGameCanvas.viewWidth >> 1, MainGameCanvas.viewHeight >> 1, 17);
      } else {
         if (size < end) {
            end = size;
         }

         for(int i = pageSize * pageIndex; i < end; ++i) {
            int y = originY + (i - pageSize * pageIndex) * GraphicUtil.fontHeight;
            Buff buff;
            if ((buff = (Buff)GameState.instance.buffs.elementAt(i)) != null) {
               if (selectedIndex == i) {
                  GraphicUtil.drawTitleBar(g, originX - 5, y - 2, rowWidth, GraphicUtil.fontHeight);
               }

               IconRenderer.drawIcon(GameResources.buffIconType, g, originX, y + 5, -1, ANCHOR_LEFT, buff.iconId, true);
               IconRenderer.drawBadge(g, originX + 17, y + 17, buff.level);
               // Red (0xFF0000) when state is 1, green (0x00FF00) otherwise.
               int color = buff.state == 1 ? 16711680 : 65280;
               setColor(g, color);
               // Only the selected row scrolls, and only when its name is wider than textWidth.
               // The marquee is reused across frames and rebuilt only after a selection change, so
               // its scroll position carries over.
               if (i == selectedIndex && TextLayout.measureWidth(buff.name) > textWidth) {
                  if (marqueeReset || marquee == null) {
                     marquee = new ScrollingText(buff.name, 30 + originX, y, textWidth, color);
                     marqueeReset = false;
                  }

                  marquee.draw(g);
               } else {
                  // Other names are clipped to the text column instead of scrolling.
                  g.setClip(30 + originX, y, textWidth, GraphicUtil.fontHeight);
                  drawString(g, buff.name, 30 + originX, y, ANCHOR_LEFT);
               }

               // The clip is restored to the full view so the remaining-time column is not cut
               // off.
               g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
               drawString(g, String.valueOf(buff.remaining), originX + rowWidth - 50, y, ANCHOR_LEFT);
            }
         }

         switch(GameConfig.platform) {
         case 10:
            // Page count is size / pageSize + 1. For example, 7 buffs with pageSize 3 gives 3.
            ScrollText.drawScoreBar(g, 260, MainGameCanvas.viewHeight - 30, (byte)(pageIndex + 1), (byte)(GameState.instance.buffs.size() / pageSize + 1));
            break;
         default:
         }

      }
   }

   /**
    * Platform 10 has no break, so it builds its dialog and row sizes and then also runs the shared
    * setup under default.
    */
   public final void onEnter() {
      switch(GameConfig.platform) {
      case 10:
         menu = new DialogWindow(DialogWindow.defaultStyle, "状态列表");
         // Number of font-height rows that fit in the content area after reserving 50 pixels.
         pageSize = (byte)((GraphicUtil.contentHeight - 50) / GraphicUtil.fontHeight);
         menu.rightLabel = "确定";
         menu.leftLabel = "返回";
         rowWidth = 550;
         textWidth = 450;
      default:
         scroll = new ScrollBar();
         // Integer division happens before Math.ceil. Example: 7 buffs, pageSize 3 gives 2 + 1 =
         // 3.
         scroll.taskMax = (int)Math.ceil(GameState.instance.buffs.size() / pageSize) + 1;
         EventBus.addListener((short)-1400, this);
         EventBus.addListener((short)1183, this);
         originX = GraphicUtil.marginX;
         originY = GraphicUtil.marginY;
         // Pauses the game for as long as the list is open.
         GameState.instance.pause();
      }
   }

   /**
    * Input 9 or 4 opens the detail, 10 closes the screen, and 0 or 1 move the selection up or
    * down. All key state is cleared after every update, whichever branch ran.
    */
   public final void onUpdate() {
      if (!checkInput(9, true) && !checkInput(4, true)) {
         if (checkInput(10, true)) {
            hide();
         } else if (checkInput(0, true)) {
            --selectedIndex;
            updatePage();
         } else if (checkInput(1, true)) {
            ++selectedIndex;
            updatePage();
         }
      } else {
         showDetail();
      }

      KeyState.clearAll();
   }

   /**
    * An index past the end closes the screen. With no cached description, it sends 1182 with the
    * buff id and keeps the "please wait" popup as background until onMessage releases it.
    */
   private void showDetail() {
      if (selectedIndex >= GameState.instance.buffs.size()) {
         hide();
      } else {
         Buff buff;
         if ((buff = (Buff)GameState.instance.buffs.elementAt(selectedIndex)) == null) {
            UiManager.openSimplePopup("没找到你要查看的buff");
         } else if (buff.description != null && !buff.description.equals("")) {
            UiManager.openSimplePopup(buff.description);
         } else {
            int id = buff.buffId;
            PacketWriter p = PacketWriter.obtain((short)1182);
            p.writeInt(id);
            NetworkClient.queuePacket(p);
            background = UiManager.openSimplePopup("正在获取，请稍后");
         }
      }
   }

   /**
    * Runs the buff countdown for the whole game and draws up to maxVisibleBuffs buff icons. It is
    * static, so it works without an open list screen.
    */
   public static void tickAndDraw(Graphics g, int offsetX, int offsetY) {
      if (++totalTime > deductInt) {
         totalTime = 0;

         for(int i = 0; i < GameState.instance.buffs.size(); ++i) {
            Buff buff;
            if ((buff = (Buff)GameState.instance.buffs.elementAt(i)) != null) {
               --buff.remaining;
               if (buff.remaining <= 0) {
                  GameState.instance.buffs.removeElementAt(i);
                  // Event -1400 tells an open BuffListScreen to recompute paging for the shorter
                  // list.
                  EventBus.postEvent((short)-1400, null);
               }
            }
         }
      }

      if (GameState.instance.buffs != null) {
         for(int i = 0; i < maxVisibleBuffs && i < GameState.instance.buffs.size(); ++i) {
            Buff buff;
            if ((buff = (Buff)GameState.instance.buffs.elementAt(i)) != null) {
               // HUD icons sit 12 pixels apart, starting at x = 50.
               IconRenderer.drawIcon(GameResources.buffIconType, g, 50 + i * 12, 45, -1, ANCHOR_LEFT, buff.iconId, true);
            }
         }
      }

   }

   /**
    * Reply to 1182. A non-negative id caches the description on the matching buff, so the next
    * showDetail needs no request. A negative id carries a plain message string instead.
    */
   public final void onMessage(Packet packet) {
      switch(packet.type) {
      case 1183:
         int id = packet.readInt();
         // Drops the waiting popup set up by showDetail before showing the answer.
         releaseBackground();
         String desc = "";
         if (id >= 0) {
            for(int i = 0; i < GameState.instance.buffs.size(); ++i) {
               Buff buff;
               if (id == (buff = (Buff)GameState.instance.buffs.elementAt(i)).buffId) {
                  buff.description = desc = packet.readString();
                  break;
               }
            }
         } else {
            desc = packet.readString();
         }

         UiManager.openSimplePopup(desc);
      default:
      }
   }

   public final void onEvent(int event, Object data) {
      switch(event) {
      case -1400:
         // Recounts pages and re-clamps the selection after a buff expires.
         scroll.taskMax = (int)Math.ceil(GameState.instance.buffs.size() / pageSize) + 1;
         updatePage();
      default:
      }
   }

   /**
    * Base-class touch handling runs first. A tap in the 250x50 box at (200, 310) advances the page
    * and wraps to 0 after the last one. A tap on a visible row selects it and returns true.
    */
   public final boolean handleTouch(int x, int y) {
      if (super.handleTouch(x, y)) {
         return true;
      } else {
         if (GraphicUtil.isPointInRect(x, y, 200, 310, 250, 50)) {
            ++pageIndex;
            if (pageIndex >= GameState.instance.buffs.size() / pageSize + 1) {
               pageIndex = 0;
            }
         }

         int end = (pageIndex + 1) * pageSize;
         if (GameState.instance.buffs.size() < end) {
            end = GameState.instance.buffs.size();
         }

         for(int i = pageSize * pageIndex; i < end; ++i) {
            int y2 = originY + (i - pageSize * pageIndex) * GraphicUtil.fontHeight;
            if (GraphicUtil.isPointInRect(x, y, originX - 5, y2 - 2, rowWidth, GraphicUtil.fontHeight)) {
               selectedIndex = i;
               return true;
            }
         }

         return false;
      }
   }

   static {
      // Platform 10 has no break, but default does nothing, so only maxVisibleBuffs is set.
      switch(GameConfig.platform) {
      case 10:
         maxVisibleBuffs = (byte)6;
      default:
      }
   }
}
