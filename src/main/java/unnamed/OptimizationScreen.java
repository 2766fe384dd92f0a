/*
 * Settings screen with two rows: the number of nearby players shown and the image-resource option.
 * The game is paused in onEnter and resumed in onExit. Row 0 opens a menu whose codes, 2100 to
 * 2140, are the ones onKey handles, and a changed count is sent at once as packet 1155. Row 1
 * flips GameState.trafficSetting immediately, but its value is sent as packet 1156 only when input
 * 10 closes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptimizationScreen extends UiScreen {
  private DialogWindow titleBar;
  private int listX;
  private int listY;
  private int listWidth;
  private byte modeSelected;
  /**
   * Code 2100 picks entry 0 (20 players), and each step of 10 picks the next entry, down to 2140
   * for 0.
   */
  private byte[] PLAYER_COUNTS = {20, 15, 10, 5, 0};
  /**
   * savedCount is the count read on entry or last sent, used to skip unchanged choices;
   * savedTraffic is the local copy that row 1 toggles.
   */
  private byte savedCount;
  private byte savedTraffic;

  public final void onEnter() {
    this.titleBar = new DialogWindow(DialogWindow.FRAME_7, "流量优化");
    this.listWidth = GraphicUtil.contentWidth;
    this.savedCount = GameState.playerCountSetting;
    this.savedTraffic = GameState.trafficSetting;
    GameState.instance.pause();
  }

  public final void onExit() {
    GameState.instance.resume();
  }

  public final void onKey(int keyCode) {
    switch (keyCode) {
      case 2100:
        GameState.playerCountSetting = PLAYER_COUNTS[0];
        sendPlayerCount();
        break;
      case 2110:
        GameState.playerCountSetting = PLAYER_COUNTS[1];
        sendPlayerCount();
        break;
      case 2120:
        GameState.playerCountSetting = PLAYER_COUNTS[2];
        sendPlayerCount();
        break;
      case 2130:
        GameState.playerCountSetting = PLAYER_COUNTS[3];
        sendPlayerCount();
        break;
      case 2140:
        GameState.playerCountSetting = PLAYER_COUNTS[4];
        sendPlayerCount();
        break;
    }
  }

  public final void paintScreen(Graphics g) {
    this.listX = GraphicUtil.marginX;
    this.listY = GraphicUtil.marginY;
    this.titleBar.paint(g);
    setColor(g, 16554754);
    setColor(g, 16554754);
    // listY is reset on every paint and then advanced by the first row's drawn height, so the
    // second row and its frame follow however far the first text wraps.
    int lineHeight = TextLayout.drawText(g, "角色数量设置（/Y0x00ff00" + this.savedCount + "y/人），选择可见玩家数量，可优化流量。", this.listX, this.listY, this.listWidth);
    if (this.modeSelected == 0) {
      GraphicUtil.drawYellowFrame(g, this.listX - 5, this.listY - 2, this.listWidth + 10, lineHeight);
    }
    this.listY += lineHeight;
    setColor(g, 16554754);
    // A trafficSetting of 0 picks the green wording; any other value picks the red one.
    lineHeight = TextLayout.drawText(g, "形象资源优化设置（" + (GameState.trafficSetting == 0 ? "/Y0x00ff00开启y/）使用通用形象，不下载新形象" : "/Y0xff0000关闭y/）不使用通用形象，下载新形象"), this.listX, this.listY, this.listWidth);
    if (this.modeSelected == 1) {
      GraphicUtil.drawYellowFrame(g, this.listX - 5, this.listY - 2, this.listWidth + 10, lineHeight);
    }
  }

  public final void onUpdate() {
    PacketWriter packet;

    // Sends the current traffic setting and hides the screen, but the rest of this update still
    // runs.
    if (checkInput(10, true)) {
      packet = PacketWriter.obtain((short) 1156);
      packet.writeByte((int) GameState.trafficSetting);
      NetworkClient.queuePacket(packet);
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
        UiManager.pushWindow(new Menu2(new int[] {2100, 2110, 2120, 2130, 2140}, new String[] {"常规：20人", "节约：15人", "优化：10人", "简略：5人", "超省：0人"}, this, true));
        break;
      case 1:
        if (!checkInput(9, true) && !checkInput(4, true)) break;
        // Toggles between 0 and 1: 1 + 1 gives 2, which wraps back to 0.
        this.savedTraffic = (byte) (this.savedTraffic + 1);
        if (this.savedTraffic > 1) {
          this.savedTraffic = 0;
        }
        UiManager.openSimplePopup("您的设置已保存。");
        GameState.trafficSetting = this.savedTraffic;
        break;
    }
    KeyState.clearAll();
  }

  /**
   * Returns early when the chosen count equals the last one sent. Otherwise it shows a
   * confirmation popup, records the count and queues packet 1155 carrying it as one byte.
   */
  private void sendPlayerCount() {
    PacketWriter packet;
    if (this.savedCount == GameState.playerCountSetting) {
      return;
    }
    UiManager.openSimplePopup("您修改已成功，周围玩家显示为" + GameState.playerCountSetting + "人，选择返回继续游戏。");
    this.savedCount = GameState.playerCountSetting;
    packet = PacketWriter.obtain((short) 1155);
    packet.writeByte((int) GameState.playerCountSetting);
    NetworkClient.queuePacket(packet);
  }

  /**
   * Two fixed rectangles set press bits and return at once. Otherwise, a tap on the selected row
   * sets the same bits as the first rectangle, and a tap on the other row only selects it. Rows
   * are fontHeight apart, starting at marginY, and every touch is reported as handled.
   */
  public final boolean handleTouch(int x, int y) {
    short left = GraphicUtil.marginX;
    short top = GraphicUtil.marginY;
    if (GraphicUtil.isPointInRect(x, y, 40, 320, 119, 40)) {
      KeyState.pressMask |= 786432;
      return true;
    }
    if (GraphicUtil.isPointInRect(x, y, 480, 320, 130, 40)) {
      KeyState.pressMask |= 3145728;
      return true;
    }
    for (int row = 0; row < 2; row++) {
      int rowY = top + (row * GraphicUtil.fontHeight);
      if (GraphicUtil.isPointInRect(x, y, left, rowY, 530, 25)) {
        if (row == this.modeSelected) {
          KeyState.pressMask |= 786432;
          break;
        } else {
          this.modeSelected = (byte) row;
        }
      }
    }
    return true;
  }
}
