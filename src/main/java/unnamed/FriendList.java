/*
 * Keeps the player's own entry and the friend, blacklist and recent-player lists in static Vectors
 * that every instance shares, and updates them from incoming packets. The constructor registers
 * the instance on the event bus. onMessage then dispatches on packet type, parses fields in a
 * fixed order through readEntry, edits the lists and posts event 519. The static send methods
 * queue requests 512, 514, 516 and 440. buildRows and buildRecentRows turn the current lists into
 * MenuItem rows for display.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class FriendList implements ResponseHandler {

    // ── 基本信息定义 ─────────────────────────────────────
    private final static char OBJECTTYPE_FRIEND = 'F';   // 好友

    // ── 数据结构 ─────────────────────────────────
    public static FriendEntry self;               //玩家自身
    // ── 数据 ─────────────────────────────────
    private String[][] messages; //结果消息对应表
    public static Vector friends = new Vector();                 //好友列表
    public static Vector blacklist = new Vector();               //屏蔽玩家列表
    public static Vector recentPlayers = new Vector();           //最近玩家列表

    public FriendList() {

        messages = new String[][] {
            {"\u60a8\u4e0d\u80fd\u5c06\u81ea\u5df1\u52a0\u4e3a\u597d\u53cb","\u60a8\u4e0d\u80fd\u5c06\u81ea\u5df1\u5c4f\u853d"},
            {"\u8be5\u73a9\u5bb6\u5df2\u662f\u60a8\u7684\u597d\u53cb","\u8be5\u73a9\u5bb6\u5df2\u88ab\u60a8\u5c4f\u853d"},
            {"\u60a8\u63d0\u4f9b\u7684\u540d\u79f0\u4e0d\u7b26\uff0c\u67e5\u8be2\u4e0d\u5230\u73a9\u5bb6","\u60a8\u63d0\u4f9b\u7684\u540d\u79f0\u4e0d\u7b26\uff0c\u67e5\u8be2\u4e0d\u5230\u73a9\u5bb6"},
            {"\u60a8\u4e0d\u80fd\u6dfb\u52a0\u654c\u65b9\u73a9\u5bb6\u6210\u4e3a\u597d\u53cb","\u60a8\u65e0\u6cd5\u5c4f\u853d\u654c\u65b9\u73a9\u5bb6"},
            {"\u60a8\u7684\u597d\u53cb\u5217\u8868\u5df2\u6ee1\uff0c\u8bf7\u6e05\u7406","\u60a8\u7684\u5c4f\u853d\u5217\u8868\u5df2\u6ee1\uff0c\u8bf7\u6e05\u7406"}
        };

        // Each new instance registers itself again for these seven events, while the lists it
        // fills stay static and shared. Types 231, 511, 513, 515, 517 and 518 are handled in
        // onMessage, and -58 is handled in onEvent.
        EventBus.addListener((short) 513, this);
        EventBus.addListener((short) 515, this);
        EventBus.addListener((short) 517, this);
        EventBus.addListener((short) 518, this);
        EventBus.addListener((short) -58, this);
        EventBus.addListener((short) 511, this);
        EventBus.addListener((short) 231, this);
    }
    /** 消息处理回调方法，此处特指网络接收数据包消息的处理
     */
    public final void onMessage(Packet msg) {
        switch (msg.type) {
            case 231 :
                //获取玩家自己信息
                self = new FriendEntry();
                // A fresh entry replaces self, so no field carries over from the previous self.
                readEntry(msg, self);
                // Event 519 is the refresh signal to list views after each change; every branch that
                // alters the lists posts it.
                EventBus.postEvent((short) 519, null);
                break;

            case 511: {
                //好友状态变化
                Packet in = msg;
                // The fields come in this order: id int, status byte, online-state byte. Reading
                // them out of order would misparse the packet.
                int playerId = in.readInt();
                byte status = in.readByte();
                byte onlineState = in.readByte();
                FriendEntry entry;
                // findFriend searches friends first and then blacklist, so a blacklisted player's
                // entry is updated too. An unknown id changes nothing and posts no refresh.
                if((entry = findFriend(playerId)) != null) {
                    // A negative status leaves status as it is, but onlineState is still
                    // overwritten at the next step.
                    if(status >= 0) {
                        entry.status = status;
                    }

                    entry.onlineState = onlineState;
                    // The chat notice is only for entries of kind F whose status was sent. Status
                    // 0 picks the first text and any other value picks the second.
                    if(entry.kind == OBJECTTYPE_FRIEND && status >= 0) {
                        String text = entry.status == 0 ? "上线了。" : "已离线。";
                        ChatPanel.addSystemMessage(new StringBuffer().append("好友/Y0x00ff00").append(entry.name).append("y/").append(text).toString());
                    }

                    EventBus.postEvent((short) 519, null);
                }

                return;
            }

            case 513: {
                //添加好友或屏蔽玩家的结果
                Packet in = msg;
                // Three header bytes come first. The name string and the entry fields follow only
                // on success, so the failure branch reads nothing more.
                byte listKind = in.readByte();
                byte success = in.readByte();
                byte resultCode = in.readByte();
                // isBlack doubles as the column index into messages: listKind 66 gives 1 and any
                // other value gives 0.
                int isBlack = listKind == 66 ? 1 : 0;
                if(success == 1) {
                    String resultName = in.readString();
                    FriendEntry entry = new FriendEntry();
                    readEntry(in, entry);
                    // Adding a name to one list removes the same name from the other, so a
                    // successful reply moves a player between lists rather than duplicating it.
                    if(isBlack == 0) {
                        FriendList.friends.addElement(entry);
                        removeBlacklisted(entry.name);
                    }
                    else {
                        FriendList.blacklist.addElement(entry);
                        removeFriend(entry.name);
                    }

                    // resultName is passed so that codes -55 and -54 can put the player's name in
                    // their text.
                    this.showResultMessage(resultCode, ((byte)isBlack), resultName);
                    EventBus.postEvent((short) 519, null);
                    return;
                }
                else {
                    // On failure no list changes and no refresh is posted. A popup appears only if
                    // resultCode is one that showResultMessage knows.
                    this.showResultMessage(resultCode, ((byte)isBlack), null);
                    break;
                }
            }

            case 515: {
                //删除好友或取消屏蔽的应答
                Packet in = msg;
                // Here the name comes before the two bytes, unlike the 513 layout.
                String name = in.readString();
                byte listKind = in.readByte();
                byte success = in.readByte();
                String text;
                // listKind 0 removes the name from blacklist and any other value removes it from
                // friends. The removal runs whatever success holds, and a failed unblock produces
                // an empty popup text.
                if(listKind == 0) {
                    text = success == 1 ? new StringBuffer().append("您已取消了对/Y0x00ff00").append(name).append("y/的屏蔽。").toString() : "";
                    removeBlacklisted(name);
                }
                else {
                    text = success == 1 ? new StringBuffer().append("操作成功，/Y0x00ff00").append(name).append("y/已不是您的好友。").toString() : new StringBuffer().append("删除好友/Y0x00ff00").append(name).append("y/失败").toString();
                    removeFriend(name);
                }

                UiManager.openSimplePopup(text);
                EventBus.postEvent((short) 519, null);
                return;
            }

            case 517:
                // The full list reply replaces friends and blacklist; loadFriendList does the
                // parsing.
                loadFriendList(msg);
                return;

            case 518: {
                //记录最近玩家
                Packet in = msg;
                FriendEntry entry;
                (entry = new FriendEntry()).id = in.readInt();
                // Only id, name and status are read, and the other fields keep their FriendEntry
                // defaults. buildRecentRows shows only name and status.
                entry.name = in.readString();
                entry.status = in.readByte();

                // A name that is already present is skipped, so a repeat does not move the player
                // to the front. New names go to index 0, newest first. For example, with 16
                // stored, the insert makes 17 and removing index 16 drops the oldest.
                if (!isRecent(entry.name)) {
                   recentPlayers.insertElementAt(entry, 0);
                   // 最多保留16个
                   if (recentPlayers.size() > 16) {
                       recentPlayers.removeElementAt(16);
                   }
                }
                // The refresh is posted even when the name was already listed.
                EventBus.postEvent((short) 519, null);
                return;
            }

        }
    }

    /**
     * Does a linear search by id over friends and then blacklist, skipping null elements. The
     * first match wins, and null means the id is in neither list.
     */
    private static FriendEntry findFriend(int id) {
        Enumeration friendIter = friends.elements();

        FriendEntry entry;
        while(friendIter.hasMoreElements()) {
            if((entry = (FriendEntry)friendIter.nextElement()) != null && entry.id == id) {
                return entry;
            }
        }

        Enumeration blackIter = blacklist.elements();

        while(blackIter.hasMoreElements()) {
            if((entry = (FriendEntry)blackIter.nextElement()) != null && entry.id == id) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns true at the first stored entry whose name equals the argument, and false after
     * scanning every entry.
     */
    private static boolean isRecent(String name) {
        boolean found = true;
        int i=0;
        while (i<recentPlayers.size()) {
            FriendEntry entry;
            if ((entry = (FriendEntry)(recentPlayers.elementAt(i))).name.equals(name)) {
                return found;
            }
            ++i;
        }
        found = false;
        return found;
    }

    /**
     * Both lists are cleared before reading, so the reply fully replaces them. recentPlayers and
     * self are left untouched.
     */
    private void loadFriendList(Packet in) {
        //初始化全局玩家状态列表
        FriendList.friends.removeAllElements();
        FriendList.blacklist.removeAllElements();
        // count is a 4-byte int. A zero or negative value leaves both lists empty but still posts
        // the refresh.
        int count = in.readInt();
        for(int i = 0; i < count; ++i) {
            FriendEntry entry = new FriendEntry();
            byte present = in.readByte();
            // A presence byte of 0 marks an empty slot with no entry data after it. Kinds other
            // than 66 and F are still parsed, which keeps the stream aligned, and are then
            // dropped.
            if(present != 0) {
                this.readEntry(in, entry);
                if(entry.kind == 66) {
                    blacklist.addElement(entry);
                }
                else if(entry.kind == OBJECTTYPE_FRIEND) {
                    friends.addElement(entry);
                }
            }
        }

        EventBus.postEvent((short) 519, null);
    }

    /**
     * Reads the fixed entry layout: id int, name string, then six bytes for kind, status,
     * onlineState, groupId, one unused byte and flags. The order must match the sender exactly,
     * since every later read in the packet depends on it.
     */
    private static void readEntry(Packet in, FriendEntry entry) {
        entry.id = in.readInt();
        entry.name = in.readString();
        entry.kind = ((char)in.readByte());
        entry.status = in.readByte();
        entry.onlineState = in.readByte();
        entry.groupId = in.readByte();
        in.readByte(); // 跳过一个字节
        entry.flags = in.readByte();
    }

    /**
     * Removes only the first entry whose name matches; later duplicates stay. Returning right
     * after removeElement stops the Enumeration from continuing over a Vector that has just
     * shrunk.
     */
    private static void removeFriend(String name) {
        Enumeration iter = FriendList.friends.elements();
        while(iter.hasMoreElements()) {
            FriendEntry entry;
            if((entry = (FriendEntry)iter.nextElement()) != null && entry.name.equals(name)) {
                FriendList.friends.removeElement(entry);
                return;
            }
        }
    }

    /**
     * Applies the same first-match removal as removeFriend, to blacklist.
     */
    private static void removeBlacklisted(String name) {
        Enumeration iter = FriendList.blacklist.elements();
        while(iter.hasMoreElements()) {
            FriendEntry entry;
            if((entry = (FriendEntry)iter.nextElement()) != null && entry.name.equals(name)) {
                FriendList.blacklist.removeElement(entry);
                return;
            }
        }
    }

    /**
     * Queues request 514 carrying only the id. Local lists are changed by the 515 handler, not
     * here.
     */
    public static void sendRemoveById(int id) {
        PacketWriter pk;
        (pk = PacketWriter.obtain((short) 514)).writeInt(id);
        NetworkClient.queuePacket(pk);
    }


    /**
     * A null name sends nothing. Otherwise the name goes out as UTF and the type char is narrowed
     * to one byte; for example, 'F' is sent as 70.
     */
    public static void sendAddByName(String name, char type) {
        if(name != null) {
            PacketWriter pk;
            (pk = PacketWriter.obtain((short) 512)).writeUTF(name);
            pk.writeByte((byte) type);
            NetworkClient.queuePacket(pk);
        }
    }

    public static void requestFriendList()
    {
        // Queues request 516 only while friends is empty. With any cached friend it just posts
        // 519, so views redraw from memory. A player with only blacklisted entries still triggers
        // a request.
        if(friends == null || friends.size() <= 0) {
            //获取好友列表
            PacketWriter pk;
            NetworkClient.queuePacket(pk = PacketWriter.obtain((short) 516));
        }
        else{
            EventBus.postEvent((short) 519, null);
        }
    }

    /**
     * Maps a result code to a popup. Five codes index messages by row, with listType as the
     * column, so listType must be 0 or 1. Codes -55 and -54 build text around name, and any other
     * code shows nothing. For example, code -50 with listType 1 shows messages[1][1].
     */
    private void showResultMessage(byte code, byte listType, String name) {
        switch (code) {
            case -51:
                UiManager.openSimplePopup(messages[2][listType]);
                return;

            case -50:
                UiManager.openSimplePopup(messages[1][listType]);
                return;

            case -53:
                UiManager.openSimplePopup(messages[0][listType]);
                return;

            case -52:
                UiManager.openSimplePopup(messages[3][listType]);
                return;

            case -55:
                UiManager.openSimplePopup(new StringBuffer().append("添加好友成功。/Y0x00ff00").append(name).append("y/成为您的好友。").toString());
                return;

            case -54:
                UiManager.openSimplePopup(new StringBuffer().append("屏蔽玩家成功。/Y0x00ff00").append(name).append("y/已被您屏蔽。").toString());
                return;
            case -56:
                UiManager.openSimplePopup(messages[4][listType]);
        }
    }

    /**
     * Only event -58 is handled, with a fixed popup; other events are ignored.
     */
    public final void onEvent(int event, Object obj) {
        switch(event) {
            case -58: {
                UiManager.openSimplePopup("玩家为空");
                break;
            }
        }
    }

    public static void requestOnlineList(){
        NetworkClient.queuePacket(PacketWriter.obtain((short) 440));
    }

    /**
     * Empties the three lists in place and keeps the same Vector objects; self is not reset.
     */
    public static void clearAll()
    {
        if(FriendList.friends != null)
        {
            FriendList.friends.removeAllElements();
        }

        if(FriendList.blacklist != null)
        {
            FriendList.blacklist.removeAllElements();
        }

        if(FriendList.recentPlayers != null)
        {
            FriendList.recentPlayers.removeAllElements();
        }
    }
    /**
     * listType 70 shows friends, 66 shows blacklist and 67 shows a single row for self. Any other
     * value, an empty list or an unset self returns null, so callers must handle null.
     */
    public static MenuItem[] buildRows(byte listType)
    {
        Vector list = null;
        if(listType == 70) {
            list = FriendList.friends;
        }
        else if(listType == 66) {
            list = FriendList.blacklist;
        }
        else if(listType == 67) {
            if(FriendList.self == null) {
                return  null;
            }
            // The self row uses the same five-cell layout as the list rows below.
            MenuItem[] rows = new MenuItem[1];
            (rows[0] = new MenuItem()).initCells(5);
            rows[0].setCell(0, FriendList.self.name);
            // The cell markup joins cellSize + 10 and 42 - groupId as decimal digits with no
            // separator. For example, cellSize 20 and groupId 2 give /Z3040z/.
            rows[0].setCell(1, new StringBuffer().append("/Z").append(GameResources.cellSize + 10).append(42 - FriendList.self.groupId).append("z/").toString());
            // Cell 2 shows the onlineState number followed by a level suffix.
            rows[0].setCell(2, new StringBuffer().append(FriendList.self.onlineState).append("/Y0xfc9b02级y/").toString());
            // The label comes from EquipB.NAMES, indexed first by the player's typeIndex and then
            // by flags. flags must be a valid index or the lookup throws.
            rows[0].setCell(3, EquipB.NAMES[GameState.instance.typeIndex][FriendList.self.flags]);
            String state = "/Y0xf5e2a8离线y/";
            // Status 0 shows online and any other value shows offline.
            if (FriendList.self.status == 0) {
                state = "/Y0x78ff00在线y/";
            }

            rows[0].setCell(4, state);
            return rows;
        }

        if(list == null || (list.size() == 0)) {
            return  null;
        }
        else{
            // Rows match list positions one to one, and a null element leaves its slot null.
            MenuItem[] rows = new MenuItem[list.size()];
            int i;
            for(i = 0; i < list.size(); ++i) {
                FriendEntry entry;
                if((entry = (FriendEntry)list.elementAt(i)) != null) {
                    MenuItem item = new MenuItem();
                    item.initCells(5);
                    item.setCell(0, entry.name);
                    item.setCell(1, new StringBuffer().append("/Z").append(GameResources.cellSize + 10).append(42 - entry.groupId).append("z/").toString());
                    item.setCell(2, new StringBuffer().append(entry.onlineState).append("/Y0xfc9b02级y/").toString());
                    item.setCell(3, EquipB.NAMES[GameState.instance.typeIndex][entry.flags]);
                    String state = "/Y0xf5e2a8离线y/";
                    if (entry.status == 0) {
                        state = "/Y0x78ff00在线y/";
                    }
                    item.setCell(4, state);
                    rows[i] = item;
                }
            }
        return rows;
        }
    }

    /**
     * Builds two-cell rows of name and online state, in stored order, which is newest first as
     * inserted by the 518 handler.
     */
    public static MenuItem[] buildRecentRows(){
        FriendEntry[] entries = new FriendEntry[FriendList.recentPlayers.size()];
        int count=0,i,j=0;
        for (i=0; i<entries.length; i++) {
            entries[i]=new FriendEntry();
            FriendEntry entry;
            if ((entry = (FriendEntry)FriendList.recentPlayers.elementAt(i)) != null) {
                entries[i]=entry;
                ++count;
            }
        }

        // rows is sized by count, the number of non-null elements found above.
        MenuItem[] rows = new MenuItem[count];
        i=0;

        while (j<entries.length) {
            if (entries[j]!=null) {
                rows[i] = new MenuItem();
                rows[i].initCells(2);
                rows[i].setCell(0, entries[j].name);
                String state = "/Y0xf5e2a8离线y/";
                // Status 0 shows online, else offline.
                if (entries[j].status == 0) {
                    state = "/Y0x78ff00在线y/";
                }
                rows[i].setCell(1, state);
                ++i;
            }
            ++j;
        }
        return rows;
    }


}
