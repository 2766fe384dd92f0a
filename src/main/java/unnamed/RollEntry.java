/*
 * Holds one roll with fields defaulted to -1. Its timer is an IntSlotTable slot that startTimer
 * allocates with a millisecond value.
 */
package unnamed;

public final class RollEntry {

	public int rollId;

	public byte rollType;

	public byte category;

	public String label;

	public byte timerHandle;

	public byte slot;

	public int param1;

	public byte flag;

	public byte posX;

	public int param2;

	public RollEntry(int i) {
		this.rollId = i;
		this.rollType = -1;
		this.category = -1;
		this.label = "";
		this.slot = -1;
	}

	public final String toString() {
		return new StringBuffer().append("id:").append(this.rollId).append("[")
				.append(this.label).append("]").append(getSecondsLeft())
				.append("s").toString();
	}

	// Frees the timer slot once it has run out
	public final int getSecondsLeft() {
		// Returns whole seconds, truncated, so 2500 gives 2. At zero or below the slot is freed
		// and -1 is returned, which toString can also trigger.
		int remaining = IntSlotTable.getSlot(timerHandle);
		if (remaining <= 0) {
			IntSlotTable.freeSlot(timerHandle);
			return -1;
		}
		return remaining / 1000;
	}

	public final void startTimer(byte second) {
		this.timerHandle = (byte) IntSlotTable.allocateSlot(second
				* 1000);
	}
}
