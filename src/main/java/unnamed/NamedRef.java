/*
 * Plain holder pairing a name with a short x, y position.
 */
package unnamed;

public final class NamedRef {
	public String name;
	public short x;
	public short y;
}
