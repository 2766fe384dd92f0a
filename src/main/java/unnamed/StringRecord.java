/*
 * Plain holder for a record's name, description, detail text and kind byte.
 */
package unnamed;

public final class StringRecord {
  public String name;
  public String description;
  public String detail;
  public byte kind;
}
