/*
 * A plain data record for a frame, holding only fields with no behaviour.
 */
package unnamed;

public final class Package
{
    public int id;                      //帧id
    public String name;            //帧名字
    public ItemInfo[] parts;            //帧包含部件
}
