/*
 * Serializes outgoing packet fields into an in-memory big-endian byte buffer and reuses writers
 * from a shared pool. obtain takes the oldest pooled writer, or makes a new one, and always writes
 * the short type first. Callers then write their fields, take the bytes with toBytes, and hand the
 * writer back with recycle, which empties its buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketWriter {
   private ByteArrayOutputStream buffer;
   private DataOutputStream output;
   private static Vector pool = new Vector();
   /**
    * Kept equal to pool.size(); both change only inside the lock on pool.
    */
   private static int poolSize = 0;

   private PacketWriter(ByteArrayOutputStream buffer) {
      this.buffer = buffer;
      this.output = new DataOutputStream(this.buffer);
   }

   public static PacketWriter obtain(short type) {
      PacketWriter writer;
      synchronized(pool) {
         if(poolSize > 0) {
            --poolSize;
            writer = (PacketWriter)pool.elementAt(0);
            pool.removeElementAt(0);
         } else {
            writer = new PacketWriter(new ByteArrayOutputStream());
         }
      }

      writer.writeShort(type);
      return writer;
   }

   public static void recycle(PacketWriter writer) {
      writer.buffer.reset();
      synchronized(pool) {
         pool.addElement(writer);
         ++poolSize;
      }
   }

   /**
    * ByteArrayOutputStream returns a copy, so the bytes stay valid after recycle resets the
    * buffer.
    */
   public final byte[] toBytes() {
      return this.buffer.toByteArray();
   }

   public final void writeByte(int value) {
      try {
         this.output.writeByte(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void writeShort(int value) {
      try {
         this.output.writeShort(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void writeInt(int value) {
      try {
         this.output.writeInt(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes a two-byte length followed by the modified UTF-8 bytes.
    */
   public final void writeUTF(String value) {
      try {
         this.output.writeUTF(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void writeBytes(byte[] data) {
      try {
         this.output.write(data);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // Writes the value big-endian into the first four bytes; offset and length are not used.
   public static void putInt(int value, byte[] buffer, int offset, int length) {
      // For value 258 this sets buffer[3] = 2, buffer[2] = 1, and buffer[0] and buffer[1] to 0.
      for(int pos = 3; pos >= 0; --pos) {
         buffer[pos + 0] = (byte)value;
         value >>= 8;
      }

   }
}
