package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptimizationScreen extends BaseScreen {
  private TitleBar titleBar;
  private int listX;
  private int listY;
  private int listWidth;
  private byte modeSelected;
  /**
   * Visible player counts in menu order; key codes 2100 to 2140 pick index 0 to 4.
   */
  private byte[] PLAYER_COUNTS = {20, 15, 10, 5, 0};
  private byte savedCount;
  private byte savedTraffic;

  public final void onEnter() {
    this.titleBar = new TitleBar(TitleBar.FRAME_7, "流量优化");
    this.listWidth = Geometry.contentWidth;
    this.savedCount = GameContext.playerCountSetting;
    this.savedTraffic = GameContext.trafficSetting;
    GameContext.instance.enterScreen();
  }

  public final void onExit() {
    GameContext.instance.leaveScreen();
  }

  public final void onKey(int keyCode) {
    switch (keyCode) {
      case 2100:
        GameContext.playerCountSetting = PLAYER_COUNTS[0];
        sendPlayerCount();
        break;
      case 2110:
        GameContext.playerCountSetting = PLAYER_COUNTS[1];
        sendPlayerCount();
        break;
      case 2120:
        GameContext.playerCountSetting = PLAYER_COUNTS[2];
        sendPlayerCount();
        break;
      case 2130:
        GameContext.playerCountSetting = PLAYER_COUNTS[3];
        sendPlayerCount();
        break;
      case 2140:
        GameContext.playerCountSetting = PLAYER_COUNTS[4];
        sendPlayerCount();
        break;
    }
  }

  public final void paintScreen(Graphics g) {
    this.listX = Geometry.marginX;
    this.listY = Geometry.marginY;
    this.titleBar.paint(g);
    setColor(g, 16554754);
    int textX = this.listX;
    setColor(g, 16554754);
    int lineHeight = TextLayout.drawText(g, "角色数量设置（/Y0x00ff00" + this.savedCount + "y/人），选择可见玩家数量，可优化流量。", textX, this.listY, this.listWidth);
    if (this.modeSelected == 0) {
      Geometry.drawYellowFrame(g, textX - 5, this.listY - 2, this.listWidth + 10, lineHeight);
    }
    this.listY += lineHeight;
    setColor(g, 16554754);
    lineHeight = TextLayout.drawText(g, "形象资源优化设置（" + (GameContext.trafficSetting == 0 ? "/Y0x00ff00开启y/）使用通用形象，不下载新形象" : "/Y0xff0000关闭y/）不使用通用形象，下载新形象"), textX, this.listY, this.listWidth);
    if (this.modeSelected == 1) {
      Geometry.drawYellowFrame(g, textX - 5, this.listY - 2, this.listWidth + 10, lineHeight);
    }
  }

  /**
   * Input 10 sends the traffic setting (packet 1156) and closes the screen; up and down wrap
   * between the two rows.
   */
  public final void onUpdate() {
    Packet packet;

    if (checkInput(10, true)) {
      packet = Packet.obtain((short) 1156);
      packet.writeByte((int) GameContext.trafficSetting);
      NetSender.queuePacket(packet);
      hide();
    }
    if (checkInput(0, true)) {
      this.modeSelected = (byte) (this.modeSelected - 1);
      if (this.modeSelected < 0) {
        this.modeSelected = 1;
      }
    } else if (checkInput(1, true)) {
      this.modeSelected = (byte) (this.modeSelected + 1);
      if (this.modeSelected > 1) {
        this.modeSelected = 0;
      }
    }
    switch (this.modeSelected) {
      case 0:
        if (!checkInput(9, true) && !checkInput(4, true)) break;
        Dialogs.pushWindow(new ChoiceMenu(new int[] {2100, 2110, 2120, 2130, 2140}, new String[] {"常规：20人", "节约：15人", "优化：10人", "简略：5人", "超省：0人"}, this, true));
        break;
      case 1:
        if (!checkInput(9, true) && !checkInput(4, true)) break;
        // Toggles between 0 and 1 and applies it at once; the server only hears of it on exit.
        this.savedTraffic = (byte) (this.savedTraffic + 1);
        if (this.savedTraffic > 1) {
          this.savedTraffic = 0;
        }
        Dialogs.openSimplePopup("您的设置已保存。");
        GameContext.trafficSetting = this.savedTraffic;
        break;
    }
    // Clears pending input so a key press is handled only once.
    Scheduler.clearAll();
  }

  /**
   * Sends packet 1155 only when the count really changed, so picking the current value again is
   * silent.
   */
  private void sendPlayerCount() {
    Packet packet;
    if (this.savedCount == GameContext.playerCountSetting) {
      return;
    }
    Dialogs.openSimplePopup("您修改已成功，周围玩家显示为" + GameContext.playerCountSetting + "人，选择返回继续游戏。");
    this.savedCount = GameContext.playerCountSetting;
    packet = Packet.obtain((short) 1155);
    packet.writeByte((int) GameContext.playerCountSetting);
    NetSender.queuePacket(packet);
  }

  /**
   * Touch areas use fixed coordinates; tapping the selected row acts like confirm, tapping another
   * row only selects it. Touches are always consumed.
   */
  public final boolean handleTouch(int x, int y) {
    short left = Geometry.marginX;
    short top = Geometry.marginY;
    if (Geometry.isPointInRect(x, y, 40, 320, 119, 40)) {
      Scheduler.pressMask |= 786432;
      return true;
    }
    if (Geometry.isPointInRect(x, y, 480, 320, 130, 40)) {
      Scheduler.pressMask |= 3145728;
      return true;
    }
    for (int row = 0; row < 2; row++) {
      int rowY = top + (row * Geometry.fontHeight);
      if (Geometry.isPointInRect(x, y, left, rowY, 530, 25)) {
        if (row == this.modeSelected) {
          Scheduler.pressMask |= 786432;
          break;
        } else {
          this.modeSelected = (byte) row;
        }
      }
    }
    return true;
  }
}
