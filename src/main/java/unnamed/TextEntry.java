/*
 * Plain pair of an int value and its text.
 */
package unnamed;

public final class TextEntry {
   public int value;
   public String text;
}
