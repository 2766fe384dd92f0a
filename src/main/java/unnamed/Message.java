/*
 * Plain holder for one message: id, type, sender and content.
 */
package unnamed;

public final class Message {
    public int id;
    public short type;
    public String sender;
    public String content;
}
