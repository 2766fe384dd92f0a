/*
 * Groups an owning Loadable, a text string and an arbitrary payload.
 */
package unnamed;

public final class Notice {
	public Loadable owner;
	public String text;
	public Object payload;
}
