/*
 * Holds two static counters and draws each as a row of digit icons at fixed screen points; while
 * both are -1, as reset leaves them, nothing is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DigitDisplay {
   public static int valueFirst = -1;
   public static int valueSecond = -1;

   public static void drawValues(Graphics g, int x, int y) {
      if (valueFirst < 0 && valueSecond < 0)
         return;

      drawDigits(g, 300, 30, valueFirst + "", (byte) 0);
      // Adding 22 to the frame index makes the second value use a later run of frames in the same
      // digit icon.
      drawDigits(g, 340, 30, valueSecond + "", (byte) (0 + 22));
   }

   // draws each decimal digit as an icon frame, 10 px apart
   private static void drawDigits(Graphics g, int x, int y, String str, byte frameOffset) {
      char[] arr = str.toCharArray();
      for (int i = 0; i < arr.length; ++i) {
         // Subtracting '0' gives the digit, so '7' selects frame frameOffset + 7.
         int digit = arr[i] - '0';
         IconRenderer.drawIcon(GameResources.digitIcon, g, x, y, -1, UiScreen.ANCHOR_CENTER, frameOffset + digit, true);
         x += 10;
      }
   }

   public static void reset() {
      valueFirst = -1;
      valueSecond = -1;
   }
}
