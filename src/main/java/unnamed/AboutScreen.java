/*
 * Draws a fixed contact and version page and closes it on input. onEnter creates the title bar
 * window that paintScreen draws first, so onEnter must run before painting. Text rows step down
 * one font height from y 120, in outlined text. The first four rows start 70 pixels left of center
 * and the rest are centered. onUpdate hides the screen on input 9, 4 or 10, toggles a frame
 * counter on 12, and clears all key state on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends UiScreen {
   private DialogWindow titleBar;
   private boolean showFrameCount;

   public final void onExit() {
   }

   public final void onKey(int key) {
   }

   public final void paintScreen(Graphics graphics) {
      setColor(graphics, 16777215);
      setClip(graphics, 0, 0, getWidth2(), getHeight2());
      fillRect(graphics, 0, 0, getWidth2(), getHeight2());
      this.titleBar.paint(graphics);
      int centerX = getWidth2() >> 1;
      int y = 120;
      GraphicUtil.drawOutlinedString(graphics, "客服电话：010-00000000", centerX - 70, y, 16776960, 0, ANCHOR_LEFT);
      y += GraphicUtil.fontHeight;
      GraphicUtil.drawOutlinedString(graphics, "客服邮箱：support@game.example", centerX - 70, y, 16776960, 0, ANCHOR_LEFT);
      y += GraphicUtil.fontHeight;
      GraphicUtil.drawOutlinedString(graphics, "web网站 ：GAME.EXAMPLE", centerX - 70, y, 16776960, 0, ANCHOR_LEFT);
      y += GraphicUtil.fontHeight;
      GraphicUtil.drawOutlinedString(graphics, "wap网站 ：GAME.EXAMPLE", centerX - 70, y, 16776960, 0, ANCHOR_LEFT);
      y += GraphicUtil.fontHeight;
      GraphicUtil.drawOutlinedString(graphics, "示例工作室", centerX, y, 16776960, 0, ANCHOR_CENTER);
      y += GraphicUtil.fontHeight;
      GraphicUtil.drawOutlinedString(graphics, "版本:1.0.7", centerX, y, 16776960, 0, ANCHOR_CENTER);
      // The last row sits one font height below the version row without moving y.
      GraphicUtil.drawOutlinedString(graphics, "2012年02月23日", centerX, y + GraphicUtil.fontHeight, 16776960, 0, ANCHOR_CENTER);
      if(this.showFrameCount) {
         // Anchor 33 is HCENTER | BOTTOM, so the count is centered 10 pixels above the bottom
         // edge.
         graphics.drawString(String.valueOf(MainGameCanvas.frameCounter), MainGameCanvas.screenCenterX, MainGameCanvas.screenHeight - 10, 33);
      }

   }

   public final void onEnter() {
      this.titleBar = new DialogWindow(DialogWindow.defaultStyle, "关       于");
      this.titleBar.rightLabel = "确定";
   }

   public final void onUpdate() {
      if(!this.checkInput(9, true) && !this.checkInput(4, true)) {
         if(this.checkInput(10, true)) {
            this.hide();
         }
      } else {
         this.hide();
      }

      if(this.checkInput(12, true)) {
         this.showFrameCount = !this.showFrameCount;
      }

      KeyState.clearAll();
   }

   public final boolean handleTouch(int x, int y) {
      // Touches always count as handled, whether or not the superclass took them.
      if(super.handleTouch(x, y)) {
         return true;
      }

      return true;
   }
}
