/*
 * Receives chat and related server messages, turns each chat message into a marked-up display
 * string, and keeps the latest ones in static per-type lists. onMessage sends 801 to onChatMsg,
 * which parses, formats, stores and forwards to ChatPanel, and sends 804 to readSlotTable, which
 * fills the per-type tables that onChatMsg consults. sendSlotTable writes the same tables back as
 * 803. All state is static and shared; an instance exists only to register the six codes with
 * EventBus. sendChatTo builds outgoing chat packets.
 */
package unnamed;

import java.util.Vector;

public final class ChatRoomStore implements ResponseHandler {
    /**
     * Eight lists: indexes 0–6 hold one chat type each and index 7 holds every type mixed. Each
     * list is created on first use and capped at 15 entries, newest first.
     */
    public static Vector[] messageLists;
    /**
     * Set to formationRemaining when a type 3 message comes from the local player (id equals
     * GameState.instance.x). It stays -1 until that happens.
     */
    public static short remainingShouts;
    /**
     * Per-type setting read by onChatMsg: a nonzero value drops messages of that type before the
     * rest of the packet is parsed, so they are neither stored nor shown.
     */
    public static byte[] slotTypes;
    /**
     * A nonzero value keeps that type's messages in messageLists but stops them from reaching
     * ChatPanel.
     */
    public static byte[] slotFlags;
    /**
     * Seven entries so that type 6 also gets a color. The table read and write loops stop at
     * slotTypes.length (6), so entry 6 is never changed by them. Every value indexes channelNames
     * and must stay within 0–15.
     */
    public static byte[] channelIcons;
    /**
     * Looked up through channelIcons; the value found is stored in each message's level field.
     */
    public static final int[] channelNames;
    static {
        new Vector();
        messageLists = new Vector[8];
        remainingShouts = -1;
        slotTypes = new byte[6];
        slotFlags = new byte[6];
        channelIcons = new byte[] { 9, 3, 4, 6, 8, 10, 3 };
        channelNames = new int[] { 16777215, 11053224, 6579300,
                16711680, 16776960, 65280, 16711935, 16777088,
                65408, 8454143, 16711808, 16744576, 65535, 8421631,
                16744448, 33023 };
    }

    public final void onMessage(Packet p) {
        switch (p.type) {
            case 801: {
                onChatMsg(p);
                break;
            }
            case 804: {
                readSlotTable(p);
                break;
            }
            case 807: {

                // 807 carries one byte; a 0 opens a fixed popup and any other value is ignored.
                if (p.readByte() == 0)
                    UiManager
                            .openSimplePopup("\u3010\u76EE\u6807\u73A9\u5BB6\u3011\u5DF2\u4E0B\u7EBF");
                break;
            }
            case 1370: {
                Message message;
                (message = new Message()).type = p.readShort();
                String s;
                int i;
                // The split needs the '|' after at least one character. "Bob|hi" gives sender
                // "Bob" and content "hi", while "|hi" or "hi" becomes the whole sender and content
                // keeps its default.
                if ((i = (s = p.readString()).indexOf('|')) > 0) {
                    message.sender = s.substring(0, i);
                    message.content = s.substring(i + 1);
                } else {
                    message.sender = s;
                }
                message.id = p.readInt();
                // Stored in CameraManager.gameWorld, replacing any earlier message.
                CameraManager.gameWorld = message;
                break;
            }
            default:
                break;
        }
    }

    /**
     * The six codes match the cases of onMessage (801, 804, 807, 1370) and of onEvent (-300,
     * -312).
     */
    public ChatRoomStore() {
        EventBus.addListener((short) 807, this);
        EventBus.addListener((short) 801, this);
        EventBus.addListener((short) 804, this);
        EventBus.addListener((short) -300, this);
        EventBus.addListener((short) -312, this);
        EventBus.addListener((short) 1370, this);
    }

    private static void onChatMsg(Packet netmessage) {
        Packet packet;
        ChatMessage2 chatMessage;
        (chatMessage = new ChatMessage2()).type = (packet = netmessage)
                .readByte();
        // Type 6 is tested first because slotTypes has only indexes 0–5, so the short-circuit
        // keeps slotTypes[6] from being read.
        if (chatMessage.type == 6
                || slotTypes[chatMessage.type] == 0) {
            switch (chatMessage.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    byte rank = -1;
                    byte gmFlag = -1;
                    String chatTarget = null;
                    short formationRemaining = -1;

                    ChatMessage2 chatMessage2;
                    // Type 6 packets carry no title, id or rank, so for them the reads start at
                    // the body text.
                    if ((chatMessage2 = chatMessage).type != 6) {
                        chatMessage2.title = packet.readString();
                        if (chatMessage2.title == null)
                            chatMessage2.title = "";
                        chatMessage2.id = packet.readInt();
                        rank = packet.readByte();
                        // Only types 3, 4 and 5 have one more field after rank: a short, a byte or
                        // a string respectively.
                        switch (chatMessage2.type) {
                            case 4:
                                gmFlag = packet.readByte();
                                break;
                            case 3:
                                formationRemaining = packet.readShort();
                                if (GameState.instance.objectId == chatMessage2.id)
                                    remainingShouts = formationRemaining;
                                break;
                            case 5:
                                chatTarget = packet.readString();
                                break;
                        }
                    }
                    chatMessage2.detail = packet.readString();
                    byte linkType;
                    // linkType 0 is followed by seven more fields and 1 by a string and an int;
                    // any other value has no payload. The fields are stored as strings at fixed
                    // positions, with index 0 always the link type, and the formatting below reads
                    // them back by position.
                    if ((linkType = packet.readByte()) == 0) {
                        String s = String.valueOf(linkType);
                        byte ch4 = packet.readByte();
                        int itemId = packet.readInt();
                        int level = packet.readInt();
                        byte idx2 = packet.readByte();
                        byte idx1 = packet.readByte();
                        String detail = packet.readString();
                        byte ch3 = packet.readByte();
                        // Order for type 0: [0] link type, [1] itemId, [2] ch4, [3] level, [4]
                        // idx2, [5] idx1, [6] ch3, [7] the text. The formatter uses [2] for
                        // iconTypeOf, [4] for the color and [6] to choose the empty slot.
                        chatMessage2.value = new String[] {
                                s,
                                String.valueOf(itemId),
                                String.valueOf(ch4),
                                String.valueOf(level),
                                String.valueOf(idx2),
                                String.valueOf(idx1),
                                String.valueOf(ch3), detail };
                    } else if (linkType == 1) {
                        String s = String.valueOf(linkType);
                        String name = packet.readString();
                        int power = packet.readInt();
                        chatMessage2.value = new String[] { s,
                                String.valueOf(power), name };
                    } else {
                        chatMessage2.value = new String[] { String.valueOf(linkType) };
                    }
                    String s = chatTarget;
                    byte flag = gmFlag;
                    String body = chatMessage2.detail;
                    byte rankCode = rank;
                    ChatMessage2 cm = chatMessage2;

                    // Each "/Y" here is followed by a color string and closed by "y/". For
                    // example, type 2 with title "Ann", rank 0 and body "hi" gives
                    // "/Y0x00ff00[…]Anny//Q54q//Y0x00ff00:y/hi", with the bracketed label coming
                    // from the type 2 case.
                    StringBuffer buf;
                    (buf = new StringBuffer())
                            .append("/Y");
                    switch (cm.type) {
                        case 0:
                            buf.append("0x00ffff[\u961F]");
                            buf.append((cm.title + "y/"));
                            buf.append(getRankTag(rankCode));
                            buf.append("/Y0x00ffff:y/");
                            break;
                        case 1:
                            buf.append("0xffffff[\u5730]");
                            buf.append((cm.title + "y/"));
                            buf.append(getRankTag(rankCode));
                            buf.append("/Y0xffffff:y/");
                            break;
                        case 2:
                            buf.append("0x00ff00[\u5E2E]");
                            buf.append((cm.title + "y/"));
                            buf.append(getRankTag(rankCode));
                            buf.append("/Y0x00ff00:y/");

                            break;
                        case 3:
                            buf.append("0xff8080[\u9635]");
                            buf.append((cm.title + "y/"));
                            buf.append(getRankTag(rankCode));
                            buf.append("/Y0xff8080:y/");
                            break;
                        case 4:
                            String s2 = flag == 0 ? "\u5deb"
                                    : "\u5996";
                            buf
                                    .append("0xffff00[" + s2 + "]");
                            buf.append((cm.title + "y/"));
                            buf.append(getRankTag(rankCode));
                            buf.append("/Y0xffff00:y/");
                            break;
                        case 5:
                            // A private message shows the sender's title, or a fixed word when the
                            // title is the local player's name. The target is appended only when
                            // it is someone else's name, so a message to oneself shows no target.
                            buf.append("0x8080ff");
                            if (cm.title.equals(GameState.instance.name))
                                buf.append("\u6211");
                            else
                                buf.append(cm.title);
                            if (!s.equals(GameState.instance.name)) {
                                buf.append("\u5bf9");
                                buf.append(s);
                            }
                            buf.append("\u8bf4y/");
                            buf.append(getRankTag(rankCode));
                            buf.append("/Y0x8080ff:y/");
                            break;
                        case 6:
                            buf.append("0xff0000[\u7CFB]:y/");
                            break;
                    }
                    buf.append(body);
                    String s4 = "";
                    String link[];
                    // Only link types 0 and 1 produce link markup; for any other type s4 stays
                    // empty.
                    if ((link = (String[]) chatMessage2.value) != null
                            && link.length > 0)
                        if (Integer.parseInt(link[0]) == 0) {
                            byte slot;
                            String linkFields[];
                            // A [6] value of 5 uses GameResources.emptySlotValue, as Item.getKind
                            // does for stackable items. Otherwise [2] picks the slot through
                            // Item.iconTypeOf, which gives -1 for values outside 0–2.
                            if (Byte
                                    .parseByte((linkFields = (String[]) chatMessage2.value)[6]) == 5) {
                                slot = GameResources.emptySlotValue;
                            } else {
                                slot = Item.iconTypeOf(Byte.parseByte(linkFields[2]));
                            }
                            // Fields {"0","500","1","20","2","3","0","Axe"} with slot s give
                            // "/E0,3,s,500,20,2,e//Y0x00d2ffAxey/", where the color is
                            // colorHexForQuality of [4].
                            s4 = new StringBuffer().append("/E").append(linkFields[0]).append(',').append(linkFields[5])
                                    .append(',').append(slot).append(',').append(linkFields[1]).append(',').append(linkFields[3])
                                    .append(',').append(linkFields[4]).append(',').append("e/").append("/Y")
                                    .append(Item.colorHexForQuality(Byte.parseByte(linkFields[4]))).append(linkFields[7]).append("y/").toString();

                        } else if (Integer.parseInt(link[0]) == 1) {
                            // Type 1 links carry no id fields; the name in [2] follows "/Y" and
                            // the decimal 16777215 rather than a hex string.
                            s4 = (new StringBuffer().append("/E").append(Integer.parseInt(link[0])).append(',')
                                    .append("e/").append("/Y").append(16777215).append(link[2]).append("y/").toString());
                        }
                    buf.append(s4);
                    chatMessage2.hint = buf.toString();
                    // For the local player's own type 3 messages, the remaining count read earlier
                    // is appended in a separate "/Y" span.
                    if (GameState.instance != null
                            && chatMessage2.type == 3
                            && GameState.instance.objectId == chatMessage2.id) {

                        chatMessage2.hint = ((new StringBuffer()).append(chatMessage2.hint).append(
                                (new StringBuffer()).append("/Y0x00FF00(\u9635\u8425\u5269\u4F59")
                                        .append(formationRemaining).append(")y/").toString())).toString();
                    }
                    ChatMessage2 chatMessage1;
                    chatMessage1 = chatMessage2;
                    // Lists are created on first use because clearMessageLists discards them all.
                    if (messageLists[chatMessage1.type] == null)
                        messageLists[chatMessage1.type] = new Vector();
                    if (messageLists[7] == null)
                        messageLists[7] = new Vector();
                    chatMessage1.level = channelNames[channelIcons[chatMessage1.type]];
                    // Newest messages go in at index 0. When an insert makes a list 16 long,
                    // element 15, the oldest, is removed, which keeps the cap at 15.
                    messageLists[chatMessage1.type]
                            .insertElementAt(chatMessage1, 0);
                    messageLists[7].insertElementAt(chatMessage1, 0);
                    if (messageLists[7].size() > 15)
                        messageLists[7].removeElementAt(15);
                    if (messageLists[chatMessage1.type].size() > 15)
                        messageLists[chatMessage1.type].removeElementAt(15);
                    if (chatMessage1.type == 6
                            || slotFlags[chatMessage1.type] == 0) {
                        ChatPanel.addChatMessage(chatMessage1);
                    }
                    break;
            }
        }
    }

    /**
     * Reads one triplet per type 0–5 in the order type, icon, flag, the same order sendSlotTable
     * writes.
     */
    private static void readSlotTable(Packet p) {
        for (int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = p.readByte();
            channelIcons[i] = p.readByte();
            slotFlags[i] = p.readByte();
        }
    }

    /**
     * Ranks 0 and 1 map to two fixed ids in a "/Q…q/" tag, so 1 gives "/Q53q/". Any other rank,
     * including the parser's default of -1, gives an empty string.
     */
    private static String getRankTag(int p) {
        int iconId;
        switch (p) {
            case 0:
                iconId = 54;
                break;
            case 1:
                iconId = 53;
                break;
            default:
                return "";
        }
        return (new StringBuffer()).append("/Q").append(iconId).append("q/").toString();
    }

    /**
     * Packet 800 holds the text, the channel byte, a target int for channel 5 only, and the link
     * type byte. Then comes extra, as a byte for link 0, an int for link 1, or nothing for other
     * types. Returns false without queueing when a channel 5 target is the local player.
     */
    public static boolean sendChatTo(String s, byte channel, int targetId,
            byte linkType, int extra) {
        PacketWriter packet;
        (packet = PacketWriter
                .obtain((short) 800)).writeUTF(s);
        packet.writeByte(channel);
        if (channel == 5) {
            packet.writeInt(targetId);
            if (targetId == GameState.instance.objectId) {
                UiManager.openSimplePopup("\u4E0D\u80FD\u5BF9\u81EA\u5DF1\u8BF4\u8BDD");
                return false;
            }
        }
        packet.writeByte(linkType);
        switch (linkType) {
            case 0:
                packet.writeByte(extra);
                break;

            case 1:
                packet.writeInt(extra);
                break;
        }
        NetworkClient.queuePacket(packet);
        return true;
    }

    /**
     * Passes the arguments to GameItemManager.requestRollResult in reversed order: flag, i2, i1.
     */
    public static void sendSlotChange(int i1, int i2, byte flag) {
        GameItemManager.requestRollResult(flag, i2, i1);
    }

    /**
     * Writes the same per-type triplets in the order readSlotTable reads them from 804, so local
     * edits to the three tables are sent to the server by this call.
     */
    public static void sendSlotTable() {
        PacketWriter packet = PacketWriter
                .obtain((short) 803);
        for (int i = 0; i < slotTypes.length; i++) {
            packet.writeByte(slotTypes[i]);
            packet.writeByte(channelIcons[i]);
            packet.writeByte(slotFlags[i]);
        }

        NetworkClient.queuePacket(packet);
    }

    /**
     * Replaces the whole array rather than emptying the lists; onChatMsg then creates each list
     * again when it is next used.
     */
    public static void clearMessageLists() {
        messageLists = new Vector[8];
    }

    public final void onEvent(int i, Object s) {
        switch (i) {
            case -300:
                TeamManager.showMallPrompt("\u4F60\u6CA1\u6709\u4E16\u754C\u558A\u8BDD\u7B26",
                        new int[] { 0, 210 });
                break;
            case -312:
                UiManager
                        .createPopup("\u60A8\u5DF2\u7ECF\u88AB\u76EE\u6807\u5C4F\u853D", 3000);
                break;
        }
    }
}
