package unnamed;

/**
 * The shortcut bar: 3 pages of 7 slots, each holding a skill (kind 0), an item (1) or a horse (2).
 */
public final class BuffManager {
	/** Page p, position i is slots[p * 7 + i]; empty slots are null. */
	public static ItemSlot[] slots = new ItemSlot[21];

	/**
	 * The first slot of that kind holding id, or null.
	 */
	public static ItemSlot findSlot(byte kind, int id) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].kind == kind && slots[i].itemId == id) {
				return slots[i];
			}
		}
		return null;
	}

	/**
	 * Whether the slot at index (3 is the one key 5 uses) holds anything.
	 */
	public static boolean hasSlot(byte index) {
		// index must be 0 to 20; any other value throws ArrayIndexOutOfBoundsException.
		return slots[index] != null;
	}

	/**
	 * Whether the slot at index holds something whose wait has run out.
	 */
	public static boolean isSlotThreeReady(byte index) {
		return slots[index] != null && slots[index].barValue <= 0;
	}

	/**
	 * Copies the wait of slot to every other slot holding the same entry.
	 */
	public static void propagateToPeers(ItemSlot slot) {
		for (int i = 0; i < slots.length; i++) {
			ItemSlot other = slots[i];
			// The slot passed in is skipped. Matching both kind and itemId means only copies of
			// the same entry take its wait.
			if (other != null && other != slot && other.kind == slot.kind && other.itemId == slot.itemId) {
				other.barMax = slot.barMax;
				other.barValue = slot.barValue;
			}
		}
	}

	/**
	 * Puts a skill, item or horse into the slot at index; a null source empties it.
	 */
	public static void addToSlot(byte kind, Object source, int index) {
		if (source == null) {
			slots[index] = null;
		} else {
			// Nothing stops the same entry from filling several slots; propagateToPeers keeps
			// their waits equal.
			slots[index] = new ItemSlot(kind, source);
		}
	}

	/**
	 * Grid entries for the 21 bar slots; itemId is the skill id, item id or horse quality.
	 */
	public static ShortcutSlot[] buildSnapshots() {
		ShortcutSlot[] entries = new ShortcutSlot[slots.length];
		for (int i = 0; i < slots.length; i++) {
			ItemSlot slot = slots[i];
			if (slot != null) {
				ShortcutSlot entry = new ShortcutSlot();
				entry.itemId = slot.itemId;
				entry.kind = new Byte(slot.kind);
				entry.text = slot.itemName;
				entry.primaryHolder.kind = slot.quality;
				entry.primaryHolder.index = slot.quantity;
				// The stack count is shown only for items, and only when it is above 1.
				if (slot.kind == 1 && slot.stackCount > 1) {
					entry.primaryHolder.phase = slot.stackCount;
				}
				entries[i] = entry;
			}
		}
		return entries;
	}

	/**
	 * Everything that can go on the bar: cast skills, usable items, then horses. Here itemId is the
	 * index in learnedSkills, the bag slot, or the horse quality.
	 */
	public static ShortcutSlot[] buildAllSnapshots() {
		ShortcutSlot[] skills = SkillManager.buildSkillItems();
		ShortcutSlot[] items = GameItemManager.getUsableItems();
		// A null horse list counts as zero horses.
		int horseCount = HorseManager.horses == null ? 0 : HorseManager.horses.length;
		ShortcutSlot[] entries = new ShortcutSlot[skills.length + items.length + horseCount];
		System.arraycopy(skills, 0, entries, 0, skills.length);
		System.arraycopy(items, 0, entries, skills.length, items.length);
		int n = skills.length + items.length;
		for (int i = 0; i < horseCount; i++) {
			// Wrapping the horse in an ItemSlot gives it the id, name, quality and quantity fields
			// used below.
			ItemSlot horse = new ItemSlot((byte) 2, HorseManager.horses[i]);
			ShortcutSlot entry = new ShortcutSlot();
			entry.itemId = horse.itemId;
			entry.kind = new Byte((byte) 2);
			entry.text = horse.itemName;
			entry.primaryHolder.kind = horse.quality;
			entry.primaryHolder.index = horse.quantity;
			entries[n++] = entry;
		}
		return entries;
	}

	/**
	 * Puts a newly learnt skill into the first empty slot, if the bar has one.
	 */
	public static void addSkillSlot(byte kind, Skill skill) {
		// When all 21 slots are full the skill is not placed.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = new ItemSlot(kind, skill);
				return;
			}
		}
	}

	/**
	 * Ends the wait of the slots holding id.
	 */
	public static void resetSlot(byte kind, int id) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].kind == kind && slots[i].itemId == id) {
				slots[i].barValue = 0;
			}
		}
	}

	/**
	 * Empties every slot of that kind, whatever its page.
	 */
	public static void clearSlots(byte kind) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].kind == kind) {
				slots[i] = null;
			}
		}
	}

	/**
	 * Re-reads the skill slots after the learnt skills changed.
	 */
	public static void refreshBar(byte kind) {
		tickSlotsOfType(kind);
	}

	/**
	 * Re-reads the slots of that kind after the skills, the bag or the horses changed; an entry
	 * that is gone empties its slot.
	 */
	public static void tickSlotsOfType(byte kind) {
		for (int i = 0; i < slots.length; i++) {
			ItemSlot slot = slots[i];
			if (slot != null && slot.kind == kind) {
				slot.refresh();
				// After refresh, an itemId of -1 means the entry no longer exists.
				if (slot.itemId == -1) {
					slots[i] = null;
				}
			}
		}
	}

	/**
	 * Starts the wait of the item slots holding item.
	 */
	public static void onItemUsed(Item item) {
		for (int i = 0; i < slots.length; i++) {
			ItemSlot slot = slots[i];
			if (slot != null && slot.kind == 1 && slot.itemId == item.id) {
				// computeBar runs before syncBar, so the values synced are the new ones.
				slot.computeBar(item);
				slot.syncBar();
			}
		}
	}
}
