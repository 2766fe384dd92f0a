/*
 * Plain data holder for a positioned, titled slot; state starts at -1.
 */
package unnamed;

public final class Slot {
   public byte kind;
   public int index;
   public String title;
   public int startX;
   public int startY;
   public int width;
   public int height;
   public byte state = -1;
   public byte flags;
}
