package unnamed;

/**
 * The owner that ItemRenderer draws for: its equipped item, whose part is drawn with the owner's
 * own sprite instead of the equipment pack.
 */
public final class Caster {

	/** What the owner wears. */
	public static final class Equipment {
		public ItemSlot equipped;
	}

	public Equipment equipment;
	/**
	 * Used to draw the equipped item's part in place of the equipment pack.
	 */
	public AvatarView sprite;
}
