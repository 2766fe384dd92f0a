/*
 * Plain data holder with kind, name (empty by default), tag, hp, maxHp and level.
 */
package unnamed;

public final class PhraseItem {

    public byte kind;

    public String name = "";

    public String tag;

    public int hp;

    public int maxHp;

    public int level;
}
