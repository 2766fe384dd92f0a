/*
 * Shows one line of text in a shaded strip at the right of the chat area. show sets the text and
 * allocates a timer slot. Each draw paints the text, waits while that slot reads above zero, then
 * slides the text right past the edge and resets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBubble {
  private int baseY;
  private int y;
  private String text;
  private int textColor;
  private int shadowColor;
  private int textWidth;
  private byte speed;
  private int x;
  private byte phase;
  private int timerId;
  private static int displayWidth = MainGameCanvas.screenWidth;
  private static byte fadeState;
  private static byte fadeDone;

  static {
    if (GameConfig.platform == 10) {
      displayWidth = MainGameCanvas.screenWidth - 50;
    }
    fadeState = 0;
    fadeDone = 1;
  }

  public MessageBubble(int baseY, int y) {
    this.baseY = baseY;
    this.y = y;
    reset();
  }

  public final void draw(Graphics g) {
    if (text == null) return;
    // A textWidth of -1, set by show, asks for measuring here. For example, a measured 80 gives
    // textWidth 85 and speed 3, and with displayWidth 240 x becomes 155, so the whole text is
    // visible.
    if (textWidth < 0) {
      textWidth = TextLayout.measureWidth(text) + 5;
      if (textWidth > 60) {
        speed = 3;
      } else {
        speed = 1;
      }
      x = displayWidth - textWidth;
    }
    int drawY = ChatPanel.textY - 18 + baseY;
    g.setClip(x, drawY, displayWidth - x, y + 8);
    GraphicUtil.fillTiledColor(g, x, drawY, textWidth, y, shadowColor);
    g.setClip(x, drawY, displayWidth - x, y + 8);
    TextLayout.drawTextColored(g, text, x, drawY, textWidth, textColor);
    g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    if (IntSlotTable.getSlot(timerId) > 0) return;
    if (timerId > 0) {
      IntSlotTable.freeSlot(timerId);
      timerId = -1;
    }
    // Phase 0 moves left only while part of the text is hidden; otherwise it falls through to
    // fadeDone, after which x grows by speed until it passes displayWidth.
    switch (phase) {
      case 0:
        if (displayWidth - x < textWidth) {
          x -= speed;
          break;
        }
      default:
        phase = fadeDone;
        break;
    }
    if (phase == fadeDone) {
      if (x > displayWidth) {
        reset();
        return;
      }
      x += speed;
    }
  }

  public final void show(String text) {
    this.text = text;
    textWidth = -1;
    phase = 0;
    if (timerId > 0) {
      IntSlotTable.freeSlot(timerId);
    }
    timerId = IntSlotTable.allocateSlot(2000);
  }

  public final void reset() {
    text = null;
    textColor = 16776960;
    shadowColor = -1879048192;
    textWidth = 0;
    x = displayWidth;
    if (timerId >= 0) {
      IntSlotTable.freeSlot(timerId);
    }
    timerId = -1;
    speed = 1;
  }
}
