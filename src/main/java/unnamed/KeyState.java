/*
 * Key state as two-bit slots in a long, slot n at bits 2n and 2n+1. downMask and pressMask are
 * shared statics; consumeKey clears a slot in both when asked, and keyToIndex turns key codes into
 * slot numbers.
 */
package unnamed;

public final class KeyState {
	public static long downMask;

	public static long pressMask;

	public static void setDown( int key ) {
		if ( key >= 0 ) {
			// Slot 3 sets bits 6 and 7, mask 0xC0; negative indexes, as keyToIndex returns for
			// unknown keys, are ignored.
			KeyState.downMask |= 3L << (key << 1);
		}
	}

	/**
	 * Only pressMask is tested; with clear set, a pressed slot is removed from both masks so it is
	 * not read twice.
	 */
	public final static boolean consumeKey( int key, boolean clear ) {
		long mask = 3L << (key << 1);
		boolean pressed = ((KeyState.pressMask & mask) != 0);

		if ( pressed && clear ) {
			long keep = ~mask;
			KeyState.downMask &= keep;
			KeyState.pressMask &= keep;
		}

		return pressed;
	}

	public static int keyToIndex( int key ) {
		switch ( key ) {
		case 1:
			return 0;

		case 2:
			return 1;

		case 3:
			return 2;

		case 4:
			return 3;

		case 5:
			return 4;

		case 6:
			return 9;

		case 7:
			return 10;

		case 35:
			return 21;

		case 42:
			return 22;

		default:
			// Character codes '0' to '9' map to slots 11 to 20; '#' (35) and '*' (42) map to 21
			// and 22.
			if ( key >= 48 && key <= 57 ) {
				return 11 + (key - 48);
			}
		}

		return -1;
	}
	public static boolean consumeAny() {
		boolean pressed = pressMask != 0;
		if ( pressed ) {
			KeyState.clearAll();
		}
		return pressed;
	}
	public static void clearAll() {
		KeyState.downMask = KeyState.pressMask = 0;
	}
}
