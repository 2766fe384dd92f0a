/*
 * Plain holder of one message's fields; the constructor starts state at -1.
 */
package unnamed;

public final class ChatMessage
{

    public byte flags;
    public byte type;
    public byte state;
    public int value;
    public int count;
    public byte channel;
    public String text;

    public ChatMessage()
    {
        state = -1;
    }
}
