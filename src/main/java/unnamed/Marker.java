/*
 * Plain record of an index, kind and phase, each defaulting to -1.
 */
package unnamed;

public final class Marker {
	public int index = -1;
	public byte kind = -1;
	public byte phase = -1;
}
