/*
 * Maintains one shared static vector of PlayerInfo entries from server packets. The constructor
 * registers for packet types 821, 824 and -209, and onMessage handles them: 821 replaces the whole
 * list, and 824 fills skills and items for one existing entry found by its level field. Static
 * helpers queue outgoing packets 820, 823, 825 and 826 through NetworkClient. Local changes post
 * event -590 for a changed list or -580 for newly arrived details. The static initializer creates
 * the vector before any instance exists.
 */
package unnamed;

import java.util.Vector;

// Keeps the entry list in sync with server packets and requests entry details
public final class BlockManager implements ResponseHandler {
    /**
     * Holds only PlayerInfo objects, and every lookup in this class matches them by comparing the
     * level field.
     */
    public static Vector entries;  // PlayerInfo

    public BlockManager() {
        EventBus.addListener((short) 821, this);
        EventBus.addListener((short) 824, this);
        EventBus.addListener((short) -209, this);
    }

    /**
     * Posted events are ignored, so only packets change the list.
     */
    public final void onEvent(int eventId, Object params) {
    }

    public final void onMessage(final Packet packet) {
        switch (packet.type) {
            case 821: {
                // The list is cleared first so that it mirrors the packet exactly, and a zero or
                // negative count leaves it empty.
                entries.removeAllElements();
                final byte byte4 = packet.readByte();
                for (int i = 0; i < byte4; ++i) {
                    final int int4;
                    // An id of -1 marks an empty slot whose other fields are absent, so the next
                    // int read is the following slot's id.
                    if ((int4 = packet.readInt()) != -1) {
                        final PlayerInfo e = new PlayerInfo();
                        e.level = int4;
                        e.title = packet.readString();
                        e.exp = packet.readInt();
                        e.gold = packet.readInt();
                        entries.addElement(e);
                    }
                }
                // remove posts the same -590 event, so it always means that the list itself
                // changed.
                EventBus.postEvent((short) (-590), null);
                break;
            }
            case 824: {
                final int int41 = packet.readInt();
                int n2 = -1;
                for (int j = 0; j < entries.size(); ++j) {
                    if (((PlayerInfo)entries.elementAt(j)).level == int41) {
                        n2 = j;
                        break;
                    }
                }
                // Details for an entry that is not in the list are dropped, and the rest of the
                // packet is left unread.
                if (n2 == -1) {
                    break;
                }
                final PlayerInfo elementAt = (PlayerInfo)entries.elementAt(n2);
                elementAt.level = int41;
                elementAt.exp = packet.readInt();
                packet.readInt();
                final byte byte2;
                // A negative count gives an empty array and no loop passes. A slot that starts
                // with -11 stays null and carries no further fields. For example, with three slots
                // and the middle one marked -11, n3 is 2, and copyNonNull then shrinks the array
                // to those two records.
                elementAt.skills = new ChatMessage[Math.max(0, byte2 = packet.readByte())];
                int n3 = 0;
                for (int k = 0; k < byte2; ++k) {
                    if (packet.readByte() != -11) {
                        elementAt.skills[k] = new ChatMessage();
                        elementAt.skills[k].count = packet.readByte();
                        elementAt.skills[k].state = packet.readByte();
                        elementAt.skills[k].channel = packet.readByte();
                        elementAt.skills[k].value = packet.readInt();
                        elementAt.skills[k].type = packet.readByte();
                        elementAt.skills[k].text = packet.readString();
                        elementAt.skills[k].flags = packet.readByte();
                        // This trailing int is read only to keep the stream aligned for the next
                        // record.
                        packet.readInt();
                        ++n3;
                    }
                }
                elementAt.skills = copyNonNull(n3, elementAt.skills);
                int n4 = 0;
                final byte byte5;
                elementAt.items = new ChatMessage[Math.max(0, byte5 = packet.readByte())];
                for (int l = 0; l < byte5; ++l) {
                    if (packet.readByte() != -11) {
                        elementAt.items[l] = new ChatMessage();
                        elementAt.items[l].count = packet.readByte();
                        elementAt.items[l].state = packet.readByte();
                        elementAt.items[l].channel = packet.readByte();
                        elementAt.items[l].value = packet.readInt();
                        elementAt.items[l].type = packet.readByte();
                        elementAt.items[l].text = packet.readString();
                        elementAt.items[l].flags = packet.readByte();
                        packet.readInt();
                        ++n4;
                    }
                }
                elementAt.items = copyNonNull(n4, elementAt.items);
                // Removing the entry and reinserting it at the same index keeps its position in
                // the list.
                entries.removeElementAt(n2);
                entries.insertElementAt(elementAt, n2);
                // -580 reports that one entry's details were filled in, as opposed to the list
                // itself changing.
                EventBus.postEvent((short) (-580), null);
                break;
            }
        }
    }

    // 仅复制非空元素
    private static ChatMessage[] copyNonNull(final int n, final ChatMessage[] array) {
        // n must equal the number of non-null elements, because a smaller n overflows array2 and a
        // larger one leaves trailing nulls.
        final ChatMessage[] array2 = new ChatMessage[n];
        int count = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                array2[count++] = array[i];
            }
        }
        return array2;
    }

    /**
     * This only queues packet 820, and entries change only when an 821 packet arrives.
     */
    public static void refresh() {
        NetworkClient.queuePacket(PacketWriter.obtain((short) 820));
    }

    /**
     * Returns true only when a matching entry already has skills or items. Otherwise it queues
     * request 823 and returns false, and once an 824 reply fills that entry, later calls return
     * true.
     */
    public static boolean hasEntry(final int property) {
        for (int i = 0; i < entries.size(); ++i) {
            final PlayerInfo playerInfo;
            if ((playerInfo = (PlayerInfo)entries.elementAt(i)).level == property
                    && (playerInfo.skills != null || playerInfo.items != null)) {
                return true;
            }
        }
        final PacketWriter obtain;
        (obtain = PacketWriter.obtain((short) 823)).writeInt(property);
        NetworkClient.queuePacket(obtain);
        return false;
    }

    /**
     * Only the first matching entry is removed, and -590 and packet 825 are sent even if nothing
     * matched.
     */
    public static void remove(final int n) {
        for (int i = 0; i < entries.size(); ++i) {
            if (((PlayerInfo)entries.elementAt(i)).level == n) {
                entries.removeElementAt(i);
                break;
            }
        }
        EventBus.postEvent((short) (-590), null);
        final PacketWriter obtain;
        (obtain = PacketWriter.obtain((short) 825)).writeInt(n);
        NetworkClient.queuePacket(obtain);
    }

    /**
     * Queues packet 826 without changing any local state.
     */
    public static void requestInfo(final int property) {
        final PacketWriter obtain;
        (obtain = PacketWriter.obtain((short) 826)).writeInt(property);
        NetworkClient.queuePacket(obtain);
    }

    static {
        BlockManager.entries = new Vector();
    }
}
