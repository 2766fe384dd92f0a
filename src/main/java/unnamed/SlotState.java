/*
 * Plain record of a slot's id, kind, timer and three flags, all starting at -1.
 */
package unnamed;

public final class SlotState {

	public int id = -1;

	public byte kind = -1;

	public int timer = -1;

	public byte flagA = -1;

	public byte flagB = -1;

	public byte flagC = -1;
}
