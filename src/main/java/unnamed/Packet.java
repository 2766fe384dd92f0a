/*
 * Holds one received message as a type plus a byte array read through a cursor, and decodes
 * big-endian integers and length-prefixed UTF-8 strings. Each read moves position forward, so
 * fields must be read in the order they were written. A static variant decodes the same string
 * layout from a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

public final class Packet {

	public short type;
	public byte[] data;
	int position;

	Packet() {
	}

	public final byte readByte() {
		// Reading past data.length throws ArrayIndexOutOfBoundsException.
		return this.data[this.position++];
	}

	public final short readShort() {
		// Big-endian: bytes 0x01 0x02 give 258. Masking each byte with 0xff stops sign extension.
		return (short) ((this.readByte() & 0xff) << 8 | this.readByte() & 0xff);
	}

	public final int readInt() {
		final int n = (this.readShort() & 0xffff) << 16;
		// Masking the low short to 16 bits keeps a value such as 0x8000 from sign-extending over
		// the high half.
		return n | (this.readShort() & 0xffff);
	}

	public static final String readString(final DataInputStream in)
			throws IOException {
		// The unsigned length counts bytes, not characters. Each character takes at least one
		// byte, so the char array is sized by it and d counts the slots actually filled.
		final int length = in.readUnsignedShort();
		final byte[] bytearr = new byte[length];
		final char[] chararr = new char[length];
		int i = 0;
		int d = 0;
		in.readFully(bytearr, 0, length);
		int c;
		while (i < length && (c = (bytearr[i] & 0xff)) <= 127) {
			++i;
			chararr[d++] = (char) c;
		}
		while (i < length) {
			c = (bytearr[i] & 0xff);
			if (c < 128) {
				++i;
				chararr[d++] = (char) c;
			} else if (c < 224) {
				i += 2;
				if (i > length) {
					throw new UTFDataFormatException(
							"malformed input: partial character at end");
				}
				final byte b2;
				if (((b2 = bytearr[i - 1]) & 0xC0) != 128) {
					throw new UTFDataFormatException(new StringBuffer().append(
							"malformed input around byte ").append(i)
							.toString());
				}
				chararr[d++] = (char) (((c & 0x1F) << 6) | (b2 & 0x3F));
			} else {
				// Lead bytes of 240 and above are rejected, so no character spans more than three
				// bytes.
				if (c >= 240) {
					throw new UTFDataFormatException(new StringBuffer().append(
							"malformed input around byte ").append(i)
							.toString());
				}
				i += 3;
				if (i > length) {
					throw new UTFDataFormatException(
							"malformed input: partial character at end");
				}
				final byte b2 = bytearr[i - 2];
				final byte b3 = bytearr[i - 1];
				if ((b2 & 0xC0) != 128 || (b3 & 0xC0) != 128) {
					throw new UTFDataFormatException(new StringBuffer().append(
							"malformed input around byte ").append(i - 1)
							.toString());
				}
				// Three-byte form: E4 B8 AD becomes 0x4000 | 0xE00 | 0x2D = 0x4E2D.
				chararr[d++] = (char) (((c & 0xF) << 12)
						| ((b2 & 0x3F) << 6) | (b3 & 0x3F));
			}
		}
		return new String(chararr, 0, d);
	}

	/**
	 * Same format, read from data. It picks the form from the lead byte's high four bits, so
	 * nibbles 8 to 11 and 15 reach default, and every error is a RuntimeException.
	 */
	public final String readString() {
		final int length = this.readShort() & 0xffff;
		final byte[] bytearr = new byte[length];
		final char[] chararr = new char[length];
		int i = 0;
		int count = 0;
		this.readFully(bytearr);
		int c;
		byte char2;
		while (i < length && (c = (bytearr[i] & 0xff)) <= 127) {
			++i;
			chararr[count++] = (char) c;
		}
		while (i < length) {
			switch ((c = (bytearr[i] & 0xff)) >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: {
				++i;
				chararr[count++] = (char) c;
				continue;
			}
			case 12:
			case 13: {
				if ((i += 2) > length) {
					throw new RuntimeException(
							"malformed input: partial character at end");
				}
				if (((char2 = bytearr[i - 1]) & 0xC0) != 128) {
					throw new RuntimeException(new StringBuffer().append(
							"malformed input around byte ").append(i)
							.toString());
				}
				chararr[count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
				continue;
			}
			case 14: {
				if ((i += 3) > length) {
					throw new RuntimeException(
							"malformed input: partial character at end");
				}
				final byte char3 = bytearr[i - 2];
				char2 = bytearr[i - 1];
				if ((char3 & 0xC0) != 128 || (char2 & 0xC0) != 128) {
					throw new RuntimeException(new StringBuffer().append(
							"malformed input around byte ").append(i - 1)
							.toString());
				}
				chararr[count++] = (char) (((c & 0xF) << 12)
						| ((char3 & 0x3F) << 6) | (char2 & 0x3F));
				continue;
			}
			default: {
				throw new RuntimeException(new StringBuffer().append(
						"malformed input around byte ").append(i).toString());
			}
			}
		}
		return new String(chararr, 0, count);
	}

	public final int remaining() {
		return this.data.length - this.position;
	}

	/**
	 * Moves position back to the first payload byte (the id is not part of data), so a handler
	 * reads the packet from its start whatever an earlier listener already read.
	 */
	public final void rewind() {
		this.position = 0;
	}

	public final void readFully(final byte[] buffer) {
		// System.arraycopy throws before position moves when fewer than buffer.length bytes
		// remain.
		System.arraycopy(this.data, this.position, buffer, 0, buffer.length);
		this.position += buffer.length;
	}
}
