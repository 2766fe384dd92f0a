package unnamed;

/**
 * Text and a payload, held together with the callback that owns them.
 */
public final class Notice {
	public DataCallback owner;
	public String text;
	public Object payload;
}
