/*
 * Fetches a package list: isDone queues request 1170 and always returns false, and the 1171 reply,
 * routed here by the constructor's registration, replaces listItems with one Package per record
 * and posts event -570. getEntry then reads entries by index, giving null past the end.
 */
package unnamed;

import java.util.Vector;

public final class ListPacketHandler implements ResponseHandler {
	public ListPacketHandler() {
		EventBus.addListener((short) 1171, this);
	}

	public static boolean isDone() {
		PacketWriter packetWriter = PacketWriter.obtain((short) 1170);
		NetworkClient.queuePacket(packetWriter);
		return false;
	}

	public static Vector listItems = new Vector();

	
	public final void onEvent(int what, Object object) {
	}

	public final void onMessage(Packet packet) {
		switch (packet.type) {
		case 1171:
			byte count;
			// A count of zero or less returns before clearing, so the earlier list stays.
			if ((count = packet.readByte()) <= 0) {
				return;
			}
			listItems.removeAllElements();
			for (int i = 0; i < count; ++i) {
				Package entry;
				entry = new Package();
				entry.id = packet.readInt();
				entry.name = packet.readString();
				// This byte is read and discarded to keep the later fields aligned.
				packet.readByte();
				entry.parts = ItemShop.readItems(packet);
				listItems.addElement(entry);
			}
			EventBus.postEvent((short) -570, (Object) null);
			break;
		default:
			break;
		}
	}

	public static Package getEntry(int index) {
		if (listItems != null && listItems.size() > index) {
			return (Package) listItems.elementAt(index);
		} else {
			return null;
		}
	}
}
