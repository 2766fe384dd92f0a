package unnamed;

import java.util.Vector;

public class Record {
	public String text;
	public String label;
	public byte kind;
	public int priority;
	public int timeout;

	Record(GemSynthScreen master) {
		super();
	}

	public Record() {
		super();
	}

	/**
	 * Inserts obj into a vector already sorted by ascending posY and then posX, keeping it
	 * sorted. An object equal on both keys goes after the existing equal entries.
	 */
	public static void insertSorted(Vector vector, Drawable obj) {
		if (vector.size() == 0) {
			vector.addElement(obj);
			return;
		}
		int leftIndex = 0;
		int midIndex = 0;
		int rightIndex = vector.size() - 1;
		int insertIndex;
		// binary search ordered by posY, then posX
		while (true) {
			// Once mid reaches right, the search is down to one candidate and the result is
			// settled against it.
			boolean finalCheck = midIndex == rightIndex;
			Drawable midObj = (Drawable) vector.elementAt(midIndex);
			if (obj.posY < midObj.posY) {
				if (finalCheck) {
					insertIndex = midIndex;
				} else if (midIndex != 0) {
					rightIndex = midIndex;
					midIndex = leftIndex + (midIndex - leftIndex) / 2;
					continue;
				} else {
					insertIndex = 0;
				}
			} else if (obj.posY == midObj.posY) {
				if (obj.posX < midObj.posX) {
					if (finalCheck) {
						insertIndex = midIndex;
					} else if (midIndex != 0) {
						rightIndex = midIndex;
						midIndex = leftIndex + (midIndex - leftIndex) / 2;
						continue;
					} else {
						insertIndex = 0;
					}
				} else if (!finalCheck) {
					leftIndex = midIndex;
					int mod;
					// Rounds the step up so mid keeps advancing and the loop cannot stall when
					// left and right are adjacent.
					midIndex = leftIndex + ((mod = rightIndex - midIndex) % 2 == 0 ? mod / 2 : mod / 2 + 1);
					continue;
				} else {
					insertIndex = midIndex + 1;
				}
			} else {
				if (!finalCheck) {
					leftIndex = midIndex;
					int mod;
					midIndex = leftIndex + ((mod = rightIndex - midIndex) % 2 == 0 ? mod / 2 : mod / 2 + 1);
					continue;
				} else {
					insertIndex = midIndex + 1;
				}
			}
			break;
		}
		vector.insertElementAt(obj, insertIndex);
	}
}
