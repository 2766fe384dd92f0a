/*
 * Holds one entry's name, attribute kind and offset; toString gives the name, two spaces, the
 * attribute name, a plus sign and the offset.
 */
package unnamed;

public final class LogEntry {
   public int code = -1;
   public int kind = -1;
   public String name = "";
   public int offset = 0;
   public byte flag = -1;

   public LogEntry(int code) {
      this.code = code;
   }

   public final String toString() {
      return this.name + "  " + AttributeNames.attributeName(this.kind) + "+" + this.offset;
   }
}
