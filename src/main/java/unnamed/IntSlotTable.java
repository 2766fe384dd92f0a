/*
 * Keeps a growable table of int slots in one static array: allocateSlot hands out an index,
 * getSlot reads it and freeSlot marks it free. Indices stay stable because the array only grows.
 */
package unnamed;

public final class IntSlotTable {
	static int[] slots;

	// A value of -2 or less marks a free slot.
	public static int allocateSlot(int value) {

		if (slots == null) {
			slots = new int[1];
			slots[0] = value;
			return 0;
		}
		// Reuses the lowest free slot. For example, with {5, -2, 7}, allocateSlot(9) returns 1.
		// Otherwise the array grows by one, and storing -2 or less makes a slot look free.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] <= -2) {
				slots[i] = value;
				return i;
			}
		}

		int[] oldSlots = slots;
		int newIndex = slots.length;
		slots = new int[slots.length + 1];
		System.arraycopy(oldSlots, 0, slots, 0, oldSlots.length);
		slots[newIndex] = value;
		return newIndex;
	}

	/**
	 * Returns -1 for an out-of-range index or an empty table.
	 */
	public static int getSlot(int index) {
		if (slots == null)
			return -1;
		else if (index < 0 || index >= slots.length)
			return -1;
		else
			return slots[index];
	}

	public static void freeSlot(int index) {
		if (slots == null)
			return;
		if (index >= slots.length || index < 0)
			return;
		slots[index] = -2;
	}
}
