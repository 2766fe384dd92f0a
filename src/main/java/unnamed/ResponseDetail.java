/*
 * Parses one detail record in packet order: an id and title, then title-prefixed lines, each
 * wrapped in one of two colour tags by a flag byte, then a level and lines labelled with a
 * required count.
 */
package unnamed;

// 用于读取服务器返回的详细资料并储存
public final class ResponseDetail {

	public int id;
	public String title;
	public byte level;
	public byte colorCount;
	public String[] colorLines;
	public String[] levelLines;

	public final void read(Packet in) {
		this.id = in.readInt();
		this.title = in.readString();
		this.colorCount = in.readByte();
		this.colorLines = new String[colorCount];
		String prefix = title + " ";
		byte i = 0;
		String line;
		for (; i < colorCount; ++i) {
			byte color = in.readByte();
			line = prefix + in.readString();
			if (color == 1) {
				line = "/Y0xfff600" + line + "y/";
			} else {
				line = "/Y0xbebebe" + line + "y/";
			}
			this.colorLines[i] = line;
		}
		this.level = in.readByte();
		int count = in.readByte();
		this.levelLines = new String[count];
		for (int j = 0; j < count; ++j) {
			byte required = in.readByte();
			line = in.readString();
			line = required + "件：" + line;
			// A line gets the highlight tag when the level reaches its required count: level 3
			// highlights a line requiring 2 but not one requiring 4.
			if (this.level >= required) {
				line = "/Y0x54ff00" + line + "y/";
			} else {
				line = "/Y0xbebebe" + line + "y/";
			}
			this.levelLines[j] = line;
		}
	}
}
