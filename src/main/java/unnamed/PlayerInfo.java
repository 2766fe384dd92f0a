/*
 * Plain data holder: level, exp, gold, title and two ChatMessage arrays.
 */
package unnamed;

public final class PlayerInfo {
	public int level;
    public int exp;
    public int gold;
    public String title;
    public ChatMessage[] skills;
    public ChatMessage[] items;
}
