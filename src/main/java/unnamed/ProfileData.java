/*
 * Plain holder for a profile's id, type, name and six numeric stats.
 */
package unnamed;

public final class ProfileData {
    public int id;
    public byte type;
    public String name;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
}
