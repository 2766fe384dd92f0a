/*
 * Checks that Packet reads back, in order, what PacketWriter wrote, the type short first, and that
 * readString refuses a lead byte it cannot decode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketTest {
    @Test
    public void readsBackWhatTheWriterWrote() {
        PacketWriter w = PacketWriter.obtain((short) 1163);
        w.writeByte(-3);
        w.writeInt(0x12345678);
        w.writeUTF("版本:1.0.7");
        Packet p = new Packet();
        p.data = w.toBytes();
        assertEquals(1163, p.readShort());
        assertEquals(-3, p.readByte());
        assertEquals(0x12345678, p.readInt());
        assertEquals("版本:1.0.7", p.readString());
        assertEquals(0, p.remaining());
    }

    @Test(expected = RuntimeException.class)
    public void rejectsAFourByteLead() {
        Packet p = new Packet();
        // Length 1, then 0xF0, the lead byte of a four-byte UTF-8 sequence.
        p.data = new byte[] {0, 1, (byte) 0xF0};
        p.readString();
    }
}
