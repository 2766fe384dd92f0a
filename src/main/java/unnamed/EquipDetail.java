/*
 * Describes an equipment item: two attribute slots spread across four parallel arrays, hole and
 * star counts, and a Vector of gem entries, all formatted as newline-separated text. toString and
 * the two line getters build on describeAttributes and describeGems, and two lookups read values
 * back by id.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

// 装备详细信息
public final class EquipDetail {
	/**
	 * Index i of the four arrays is one slot; the constructor marks both slots unset with quality,
	 * level and id -1 and value 0.
	 */
	public byte[] gemQualities;
	public byte[] gemLevels; // 等级
	public int[] gemIds; // 对应属性
	public int[] gemValues; // 具体数值
	public Vector gemList;
	public byte holeCount;
	public byte holeMax;
	public byte starLevel;
	public String text = "";
	public Vector unusedList;
	public Vector extraList;

	public EquipDetail() {
		unusedList = new Vector();
		extraList = new Vector();
		holeCount = 0;
		holeMax = 0;
		starLevel = 0;
		gemQualities = new byte[2];
		gemLevels = new byte[2];
		gemIds = new int[2];
		gemValues = new int[2];
		for (int i = 0; i < 2; ++i) {
			this.gemQualities[i] = -1;
			this.gemLevels[i] = -1;
			this.gemIds[i] = -1;
			this.gemValues[i] = 0;
		}
		this.gemList = new Vector();
	}

	public final String toString() {
		return ("孔数：" + holeCount + "/" + holeMax + "\n星级：" + starLevel
				+ "星\n资质鉴定\n" + describeAttributes() + "宝石:\n" + describeGems());
	}

	public final Vector getAttributeLines() {
		String text = this.describeAttributes();
		return TextList.isBlank(text) ? null : TextList.splitString(text, "\n");
	}

	/**
	 * A slot with quality 2, level 3 and value 40 yields its name, then ": 3级 精良 40" and a
	 * newline; qualities above 4 print 无.
	 */
	public final String describeAttributes() {
		String text = "";
		// A slot with negative quality contributes no text of its own.
		for (int i = 0; i < this.gemQualities.length; ++i) {
			int start = text.length();
			text = text + AttributeNames.attributeName(this.gemIds[i])
					+ ": ";
			if (this.gemQualities[i] >= 0) {
				text = text + this.gemLevels[i] + "级 ";
				switch (this.gemQualities[i]) {
				case 0:
					text = text + "普通";
					break;
				case 1:
					text = text + "优秀";
					break;
				case 2:
					text = text + "精良";
					break;
				case 3:
					text = text + "卓越";
					break;
				case 4:
					text = text + "完美";
					break;
				default:
					text = text + "无";
				}
				text = text + " " + this.gemValues[i] + "\n";
			} else {
				// This discards only this slot's text, keeping earlier slots.
				text = text.substring(0, start);
			}
		}
		return text;
	}

	/**
	 * Returns null when the gem text is blank, otherwise one element per line.
	 */
	public final Vector getGemLines() {
		String text = this.describeGems();
		return TextList.isBlank(text) ? null : TextList.splitString(
				this.describeGems(), "\n");
	}

	private String describeGems() {
		String text = "";
		Enumeration entries = this.gemList.elements();
		while (entries.hasMoreElements()) {
			text = text + entries.nextElement() + "\n";
		}
		if (TextList.isBlank(text)) {
			text = "";
		}
		return text;
	}

	/**
	 * Returns the value of the first slot whose id matches, else 0.
	 */
	public final int getValueById(short id) {
		if (this.gemIds == null || this.gemValues == null) {
			return 0;
		} else {
			for (int i = 0; i < this.gemIds.length; ++i) {
				if (this.gemIds[i] == id) {
					return this.gemValues[i];
				}
			}
			return 0;
		}
	}

	/**
	 * Each gemList element is cast to LogEntry, and offsets of entries whose kind equals id are
	 * summed: kinds 5, 5, 2 with offsets 10, 4, 7 give 14 for id 5.
	 */
	public final int sumCountById(short id) {
		if (this.gemList == null) {
			return 0;
		} else {
			int total = 0;
			Enumeration entries = this.gemList.elements();
			while (entries.hasMoreElements()) {
				LogEntry entry;
				if ((entry = (LogEntry) entries.nextElement()) != null
						&& entry.kind == id) {
					total += entry.offset;
				}
			}
			return total;
		}
	}
}
