/*
 * Drives the phone client through its social features against a local game server started once for
 * the class: chat, mail, friends, team, viewing players, guilds and reconnection. A Peer acts as
 * the other player, sending frames directly and awaiting the frames the server relays to it. The
 * tests share one server and the client's static state, so each test closes the popups and windows
 * it opens and restores any chat tab or channel setting it changed. The helpers at the end tap
 * fixed screen positions, read UiManager's private fields by reflection and wait for LCDUI
 * displayables.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import nox.midlet.JuiceMIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Items;
import standin.Social;
import standin.StandInServer;

/**
 * The social jobs against the server stand-in: chat, mail, friends, team, view another player,
 * nearby players, guild. The phone's player is the first role; a second player is a raw socket
 * ({@link Peer}) that speaks the client's frames.
 */
public class SocialJobsTest {
    /**
     * Set once in enter and used by every test to give Peers their port and to change server-side
     * data.
     */
    private static StandInServer server;

    @BeforeClass
    public static void enter() throws Exception {
        // Logs the phone into the game with this account and role name. All tests then run as that
        // role.
        server = Phone.enterGame("socialtester", "社交者");
    }

    @AfterClass
    public static void close() throws IOException {
        server.close();
    }

    @Test(timeout = 180000)
    public void chatOnAChannelAndPrivately() throws Exception {
        // The peer logs in before the chat panel opens and is closed when the try block ends.
        try (Peer peer = new Peer(server.port(), "chatpeer", "聊友")) {
            closePopups();
            HeroAttributeTest.key('0'); // chat
            ChatPanel2 chat = (ChatPanel2) Phone.await(ChatPanel2.class);
            // Key code 1140 opens the channel speech form. The same form is reused later for
            // whispers and links.
            chat.onKey(1140); // 频道发言
            ChatForm form = (ChatForm) awaitDisplay(ChatForm.class);
            form.contentField.setString("大家好");
            form.channelGroup.setSelectedIndex(1, true); // 地区
            chat.commandAction(form.insertEmojiCommand, form); // 插入表情: emote 12 (third row, third), tapped twice
            EmoteScreen emotes = (EmoteScreen) Phone.await(EmoteScreen.class);
            // x is two cell widths right of 60, the third column. Both offsets come from the
            // screen's own fields, so they follow its layout.
            int x = 60 + 2 * (Integer) HeroAttributeTest.field(emotes, "cellWidth");
            int y = 110 + (Integer) HeroAttributeTest.field(emotes, "startY");
            Phone.tap(x, y);
            Phone.tap(x, y);
            // Waiting for the emote screen to close ensures the tag is in the text field before it
            // is read.
            Phone.await(() -> Phone.window(EmoteScreen.class) == null);
            assertEquals("大家好[12]", form.contentField.getString());
            chat.commandAction(form.sendCommand, form);
            // The check keeps only an 801 on channel 1, skipping other relayed lines. The rest is
            // read in order: a byte, sender name, sender object id, a byte, then the text.
            DataInputStream m = peer.await(801, in -> in.readByte() == 1);
            m.readByte();
            assertEquals(GameState.instance.name, m.readUTF());
            assertEquals(GameState.instance.objectId, m.readInt());
            m.readByte();
            assertEquals("大家好/Z1622z/", m.readUTF()); // the emote as the icon tag TextLayout draws
            // Tab 1 fills from the server's echo of the line, not from the local send.
            Phone.await(() -> ChatRoomStore.messageLists[1] != null);
            assertEquals("大家好/Z1622z/", ((ChatMessage2) ChatRoomStore.messageLists[1].elementAt(0)).detail);

            // A whisper from the peer: text, channel 5, the target's object id, and a trailing -1
            // byte.
            peer.send(800, o -> {
                o.writeUTF("悄悄话");
                o.writeByte(5);
                o.writeInt(GameState.instance.objectId);
                o.writeByte(-1);
            });
            Phone.await(() -> ChatRoomStore.messageLists[5] != null);
            ChatMessage2 whisper = (ChatMessage2) ChatRoomStore.messageLists[5].elementAt(0);
            assertEquals("聊友", whisper.title);
            assertEquals("悄悄话", whisper.detail);

            chat.onKey(1130); // 悄悄话 to the selected (newest) line's sender
            form = (ChatForm) awaitDisplay(ChatForm.class);
            // The form's target is taken from the selected line's sender, which is the peer.
            assertEquals(peer.objectId, form.targetId);
            form.contentField.setString("收到");
            chat.commandAction(form.sendCommand, form);
            // Requiring channel 5 and the phone's name skips any 801 the peer holds from earlier
            // lines.
            m = peer.await(801, in -> in.readByte() == 5 && in.readUTF().equals(GameState.instance.name));
            m.readByte();
            m.readUTF();
            m.readInt();
            m.readByte();
            // After the sender's byte, name, id and a byte comes the recipient's name, then the
            // text.
            assertEquals("聊友", m.readUTF()); // to whom
            assertEquals("收到", m.readUTF());

            // 插入物品: the bag's first item (the sword) goes with a line, whose link comes back
            chat.onKey(1140);
            form = (ChatForm) awaitDisplay(ChatForm.class);
            form.contentField.setString("看剑");
            form.channelGroup.setSelectedIndex(1, true);
            chat.commandAction(form.insertItemCommand, form);
            Phone.await(ItemPickerDialog.class);
            Phone.await(() -> {
                Phone.tap(97, 335); // 插入
                return Phone.window(ItemPickerDialog.class) == null;
            });
            chat.commandAction(form.sendCommand, form);
            // Waits until list 7's first entry is this line, which is the row the menu opened next
            // acts on.
            Phone.await(() -> "看剑".equals(((ChatMessage2) ChatRoomStore.messageLists[7].elementAt(0)).detail));
            // Clearing the current item first means the await below passes only after the link's
            // item has been loaded.
            GameItemManager.currentItem = null;
            openMenu(); // the line's menu: 物品查看 (90 → 91)
            HeroAttributeTest.key('3');
            Phone.await(() -> GameItemManager.currentItem != null);
            assertEquals("青铜剑", GameItemManager.currentItem.name);
            closePopups();

            peer.send(800, o -> { // a task link (清理野狼): 任务查看 asks for it (1140 → 1141)
                o.writeUTF("一起做");
                o.writeByte(1);
                o.writeByte(1);
                o.writeInt(502);
            });
            Phone.await(() -> "一起做".equals(((ChatMessage2) ChatRoomStore.messageLists[7].elementAt(0)).detail));
            openMenu();
            HeroAttributeTest.key('3');
            QuestPanel quest = (QuestPanel) Phone.await(QuestPanel.class);
            assertEquals("清理野狼", ((GoodsInfo) HeroAttributeTest.field(quest, "quest")).name);
            // Both windows are closed so the next test starts from the main screen.
            UiManager.closeWindow(quest);
            UiManager.closeWindow(chat);
        }
    }

    /**
     * A whisper back to a player who has gone off line (807 → popup), typed with a quick phrase
     * edited before: 自定义, saved in RecordStore "speak", is read back as a restarted client
     * would (the presets as the class starts).
     */
    @Test(timeout = 180000)
    public void whisperToAPlayerGoneWithASavedQuickPhrase() throws Exception {
        closePopups();
        HeroAttributeTest.key('0'); // chat
        ChatPanel2 chat = (ChatPanel2) Phone.await(ChatPanel2.class);
        // The peer's try block ends before the reply is sent, so the whisper back goes to a player
        // who is offline.
        try (Peer peer = new Peer(server.port(), "gonepeer", "离线友")) {
            peer.send(800, o -> {
                o.writeUTF("在吗");
                o.writeByte(5);
                o.writeInt(GameState.instance.objectId);
                o.writeByte(-1);
            });
            // Tab 5 may still hold whispers from other tests, so the last element is checked
            // instead of a fixed index.
            Phone.await(() -> ChatRoomStore.messageLists[5] != null
                    && "在吗".equals(((ChatMessage2) ChatRoomStore.messageLists[5].lastElement()).detail));
        }
        chat.onKey(1130); // 悄悄话 to the newest line's sender
        ChatForm form = (ChatForm) awaitDisplay(ChatForm.class);

        chat.commandAction(form.quickSpeakCommand, form); // 快速发言 → 编辑 on 自定义
        QuickSpeechScreen quick = (QuickSpeechScreen) Phone.await(QuickSpeechScreen.class);
        // Index 8 is the ninth entry, 自定义 in the preset list written below.
        quick.phraseList.setSelectedIndex(8);
        // Key 1250 opens the edit form, which the test fetches from the screen's private field.
        quick.onKey(1250);
        ChatForm edit = (ChatForm) ItemsSteps.field(quick, "editForm");
        edit.contentField.setString("马上到");
        // OK stores the edited text as the phrase and saves it.
        quick.commandAction(edit.okCommand, edit);
        quick.onKey(1240); // 插入
        Phone.await(() -> Phone.window(QuickSpeechScreen.class) == null);
        Field presets = QuickSpeechScreen.class.getDeclaredField("presetPhrases");
        presets.setAccessible(true);
        // Restoring the class's static presets and clearing presetsRead makes the next screen load
        // the phrases again from storage, as a freshly started client would.
        presets.set(null, new String[] {"你好", "谢谢", "对不起", "再见", "不好意思", "这边来", "Help！", " >_<", "自定义"});
        Field read = QuickSpeechScreen.class.getDeclaredField("presetsRead");
        read.setAccessible(true);
        read.set(null, false);
        chat.commandAction(form.quickSpeakCommand, form);
        QuickSpeechScreen again = (QuickSpeechScreen) Phone.await(QuickSpeechScreen.class);
        // Entry 8 now shows the saved text instead of the preset.
        assertEquals("马上到", again.phraseList.getItems()[8].label);
        again.onKey(1230);

        chat.commandAction(form.sendCommand, form);
        // The server answers a whisper to an absent player with 807, which the client shows as
        // this popup.
        Phone.await(() -> "【目标玩家】已下线".equals(HeroAttributeTest.popupText()));
        closePopups();
        UiManager.closeWindow(chat);
        ChatRoomStore.messageLists[5] = null; // the private tab as it was
    }

    @Test(timeout = 180000)
    public void chatSettingsTurnAChannelOff() throws Exception {
        try (Peer peer = new Peer(server.port(), "setpeer", "设置友")) {
            closePopups();
            HeroAttributeTest.key('0'); // chat
            ChatPanel2 chat = (ChatPanel2) Phone.await(ChatPanel2.class);
            chat.onKey(1200); // 聊天设置
            ChatSettingsScreen settings = (ChatSettingsScreen) Phone.await(ChatSettingsScreen.class);
            closePopups(); // the earlier jobs' notices would take the taps
            // The y position skips the margin and one text row (font height plus 10), then moves 5
            // in. With a margin of 20 and a font height of 16, that is 20 + 26 + 5 = 51.
            int row = GraphicUtil.marginY + (GraphicUtil.fontHeight + 10) + 5; // [ 地区聊 ]
            Phone.tap(100, row); // select the row
            Phone.tap(200, row); // 频道开启 → 频道关闭
            // A colour other than the current one is picked so the change can be observed: 6 if
            // the icon is already 5, otherwise 5.
            int swatch = ChatRoomStore.channelIcons[1] == 5 ? 6 : 5;
            // Swatches sit in a grid four wide with a 50-pixel pitch, tapped 20 pixels into the
            // cell. Swatch 6 is column 2, row 1: x = 415 + 100 + 20 = 535, y = marginY + 27 + 50 +
            // 20.
            int x = 415 + swatch % 4 * 50 + 20;
            int y = GraphicUtil.marginY + 27 + swatch / 4 * 50 + 20;
            Phone.tap(x, y); // pick a colour
            Phone.tap(x, y); // and again: saved (803)
            // Waits for both the off state and the new colour, as stored after 803.
            Phone.await(() -> ChatRoomStore.slotTypes[1] == 1 && ChatRoomStore.channelIcons[1] == swatch);
            UiManager.closeWindow(settings);

            peer.send(800, o -> { // a line on 地区 no longer shows; one on 世界 does
                o.writeUTF("区域消息");
                o.writeByte(1);
                o.writeByte(-1);
            });
            peer.send(800, o -> {
                o.writeUTF("世界消息");
                o.writeByte(4);
                o.writeByte(-1);
            });
            // The world line is sent second, so waiting for it gives the region line time to
            // arrive before tab 7 is checked.
            Phone.await(() -> ChatRoomStore.messageLists[4] != null && "世界消息".equals(
                    ((ChatMessage2) ChatRoomStore.messageLists[4].elementAt(0)).detail));
            // Tab 7 must not contain the region line at all.
            for (Object line : ChatRoomStore.messageLists[7]) {
                assertTrue(!"区域消息".equals(((ChatMessage2) line).detail));
            }
            // Turns the region channel back on so later tests see their region lines.
            ChatRoomStore.slotTypes[1] = 0;
            UiManager.closeWindow(chat);
        }
    }

    @Test(timeout = 180000)
    public void mailSendReplyReadTakeKeepDelete() throws Exception {
        try (Peer peer = new Peer(server.port(), "mailpeer", "笔友")) {
            closePopups();
            // Opening the bag loads the owned items and the gold, which is the baseline for the
            // fee check.
            HeroAttributeTest.menu('2', (char) 0); // 物品背包, for the item taken from a mail below
            Phone.await(() -> GameItemManager.ownedItems != null && GameState.instance.gold > 0);
            UiManager.closeWindow(Phone.window(BagScreen.class));
            int gold = GameState.instance.gold;

            HeroAttributeTest.menu('5', '3'); // 社交关系 → 邮件管理
            MailScreen mail = (MailScreen) Phone.await(MailScreen.class);
            mail.onKey(820); // 写新邮件
            // Fills the recipient, title and body fields in that order.
            Phone.submit(mail, "笔友", "问候", "你好吗");
            mail.onKey(920); // 添加附件 → 添加金钱
            typeAndConfirm("20");
            mail.onKey(870); // 发送邮件
            // The peer receives 522: an int, the sender's id (kept for the reply), the name,
            // title, body, another string, then the attachment type.
            DataInputStream m = peer.await(522, in -> true);
            m.readInt();
            int senderId = m.readInt();
            assertEquals(GameState.instance.name, m.readUTF());
            assertEquals("问候", m.readUTF());
            assertEquals("你好吗", m.readUTF());
            m.readUTF();
            assertEquals(1, m.readByte()); // coins
            // With 1000 gold beforehand, the await passes at 780.
            Phone.await(() -> GameState.instance.gold == gold - 200 - 20); // fee and coins

            peer.send(523, o -> { // the peer replies, with two of the five potions in its bag cell 1
                o.writeInt(senderId);
                o.writeUTF("回信");
                o.writeUTF("很好");
                o.writeByte(1);
                o.writeByte(2);
                o.writeInt(1);
                o.writeInt(2);
            });
            // Mail 0 is the newest arrival. The mailbox held none before this reply.
            Phone.await(() -> MailManager.getMail(0) != null);
            ChatNameInfo got = MailManager.getMail(0);
            assertEquals("回信", got.title);
            assertEquals("笔友", got.playerName);
            assertEquals(2, got.ownerInfo.amount);
            String itemName = got.ownerInfo.itemName;

            // The read key is sent only once the screen is in mode 1.
            Phone.await(() -> mail.mode == 1);
            mail.onKey(840); // 阅读邮件 → read mark
            // camp is the mail's state here: 1 after reading, and 2 after it is kept (checked
            // below).
            Phone.await(() -> got.camp == 1);
            Field viewed = MailScreen.class.getDeclaredField("viewedMail");
            viewed.setAccessible(true);
            // The read mail must be open before the take-attachment key applies to it.
            Phone.await(() -> Phone.get(viewed, mail) != null);
            mail.onKey(940); // 收取附件: into the bag
            // The attachment leaves the mail, then a stack of 2 with the attachment's name must
            // appear in the bag.
            Phone.await(() -> got.ownerInfo == null);
            Phone.await(() -> {
                for (Item item : GameItemManager.ownedItems) {
                    if (item != null && item.count == 2 && item.name.equals(itemName)) {
                        return true;
                    }
                }
                return false;
            });
            mail.onKey(960); // 收藏邮件
            Phone.await(() -> got.camp == 2);
            // onResult is called directly, as the confirm dialog would call it, with action code 8
            // for deleting.
            mail.onResult(true, 8, null); // 删除邮件, confirmed for a kept mail
            Phone.await(() -> MailManager.getMail(0) == null);

            // A plain mail 520 from the peer: recipient name, title, an empty string and a 0 byte,
            // so the mailbox can be cleared with a mail in it.
            peer.send(520, o -> {
                o.writeUTF(GameState.instance.name);
                o.writeUTF("再见");
                o.writeUTF("");
                o.writeByte(0);
            });
            Phone.await(() -> MailManager.getMail(0) != null);
            // Action code 6 empties the mailbox, again called as a confirmed dialog would call it.
            mail.onResult(true, 6, null); // 清空邮箱, confirmed
            Phone.await(() -> MailManager.getMail(0) == null);
            UiManager.closeWindow(mail);
        }
    }

    @Test(timeout = 180000)
    public void friendsAddBlockAndRemove() throws Exception {
        try (Peer peer = new Peer(server.port(), "friendpeer", "朋友")) {
            closePopups();
            HeroAttributeTest.menu('5', '4'); // 社交关系 → 好友管理
            FriendScreen friends = (FriendScreen) Phone.await(FriendScreen.class);
            // The screen first shows a loading box. It is gone once it is neither the current
            // popup nor stacked beneath it.
            MessageBox loading = friends.background;
            Phone.await(() -> uiField("popup") != loading
                    && !((Vector<?>) uiField("popupStack")).contains(loading)); // the list came (517 → 519)
            friends.onKey(610); // 添加好友: type the name
            typeAndConfirm("朋友");
            Phone.await(() -> FriendList.friends.size() == 1);
            FriendEntry entry = (FriendEntry) FriendList.friends.elementAt(0);
            assertEquals("朋友", entry.name);
            assertEquals(0, entry.status); // online
            Field list = FriendScreen.class.getDeclaredField("friendList");
            list.setAccessible(true);
            // Waiting for the list's items ensures the tap on the first row finds a friend to act
            // on.
            Phone.await(() -> ((PagedList) Phone.get(list, friends)).getItems() != null);

            // Flowers are given through the server, then the client's bag count is awaited.
            Items.of(server).give(GameState.instance.name, Social.FLOWER, 5); // as the mall would sell them
            Phone.await(() -> GameItemManager.countItems((byte) 0, Social.FLOWER) == 5);
            closePopups(); // 添加好友成功 would take the tap
            Phone.tap(97, 335); // the friend's menu: 赠送鲜花, three (1300)
            HeroAttributeTest.key('9');
            Phone.submit(ChatPanel.instance, "3");
            // The peer is told on channel 6, with the sender's name and the count in the text.
            DataInputStream told = peer.await(801, in -> in.readByte() == 6);
            told.readByte();
            assertEquals(GameState.instance.name + "送给您3朵情义花。", told.readUTF());
            // 5 flowers minus the 3 given leaves 2.
            Phone.await(() -> GameItemManager.countItems((byte) 0, Social.FLOWER) == 2);
            Items.of(server).give("朋友", Social.FLOWER, 4); // the other way round: 收到鲜花 (307)
            // 1300 from the peer: the receiver's object id and the count. The client's flower
            // count then becomes 4.
            peer.send(1300, o -> {
                o.writeInt(GameState.instance.objectId);
                o.writeInt(4);
            });
            Phone.await(() -> GameState.flowerCount == 4);

            friends.onKey(620); // 删除好友, the selected row
            // With no friends left, the refreshed list has no items.
            Phone.await(() -> FriendList.friends.isEmpty()
                    && ((PagedList) Phone.get(list, friends)).getItems() == null); // refreshed (519)

            friends.onKey(616); // 屏蔽玩家: no friend selected, so the name is typed
            typeAndConfirm("朋友");
            Phone.await(() -> FriendList.blacklist.size() == 1);
            peer.send(800, o -> { // a blocked player's whisper is refused
                o.writeUTF("在吗");
                o.writeByte(5);
                o.writeInt(GameState.instance.objectId);
                o.writeByte(-1);
            });
            // Id -1 is an error frame. Its first short is skipped, and -312 is the code the
            // refused whisper gets.
            DataInputStream e = peer.await(-1, in -> true);
            e.readShort();
            assertEquals(-312, e.readShort());

            // Closing early ends the session while the test still runs. The try block's second
            // close does nothing on a closed socket.
            peer.close(); // its session ends: 511 to those who list it, blocked ones too
            // Status 1 is offline, against 0 for online asserted above.
            Phone.await(() -> ((FriendEntry) FriendList.blacklist.elementAt(0)).status == 1);
            UiManager.closeWindow(friends);
        }
    }

    @Test(timeout = 180000)
    public void nearbyPlayersAndTeam() throws Exception {
        try (Peer peer = new Peer(server.port(), "teampeer", "队友")) {
            closePopups();
            HeroAttributeTest.menu('5', '1'); // 社交关系 → 周围玩家
            PlayerListScreen2 around = (PlayerListScreen2) Phone.await(PlayerListScreen2.class);
            Field players = PlayerListScreen2.class.getDeclaredField("players");
            players.setAccessible(true);
            Phone.await(() -> Phone.get(players, around) != null);
            Player near = null;
            // The peer is found by role name, because the list holds every nearby player. If names
            // repeat, the last match wins.
            for (Player p : (Player[]) Phone.get(players, around)) {
                if (p.name.equals("队友")) {
                    near = p;
                }
            }
            assertNotNull(near);
            assertEquals(peer.objectId, near.objectId);

            HeroMenuTest.lsk(); // the menu for the highlighted player: 组队邀请
            Phone.await(() -> uiField("modalPage") instanceof Menu2);
            HeroAttributeTest.key('4');
            // The peer receives invitation 502 with the inviter's id and name.
            DataInputStream m = peer.await(502, in -> true);
            assertEquals(GameState.instance.objectId, m.readInt());
            assertEquals(GameState.instance.name, m.readUTF());
            // Acceptance 503: the inviter's id and 1.
            peer.send(503, o -> {
                o.writeInt(GameState.instance.objectId);
                o.writeByte(1);
            });
            // Slot 1 holds the second member once the team forms. The inviter leads.
            Phone.await(() -> TeamManager.teamMembers != null && TeamManager.teamMembers[1] != null);
            assertEquals(GameState.instance.objectId, TeamManager.teamLeaderId);
            assertEquals("队友", TeamManager.teamMembers[1].title);
            UiManager.closeWindow(around);

            closePopups();
            HeroAttributeTest.menu('8', '3'); // 队伍设置 → 副本管理, as the leader (410 → 411)
            Phone.await(() -> "副本已重置".equals(HeroAttributeTest.popupText()));

            closePopups();
            HeroAttributeTest.menu('8', '4'); // 队伍设置 → 查看队伍
            TeamScreen team = (TeamScreen) Phone.await(TeamScreen.class);
            Field list = TeamScreen.class.getDeclaredField("memberList");
            list.setAccessible(true);
            Phone.await(() -> Phone.get(list, team) != null);
            ((PagedList) Phone.get(list, team)).setSelectedIndex(1);
            team.onKey(790); // 设为队长
            Phone.await(() -> TeamManager.teamLeaderId == peer.objectId);
            // The new leader moves to slot 0.
            assertEquals("队友", TeamManager.teamMembers[0].title);

            // 504 with a 0 byte and the peer's id removes it. A team of one dissolves, so the
            // members array becomes null.
            peer.send(504, o -> { // the new leader leaves: two is the least a team can be
                o.writeByte(0);
                o.writeInt(peer.objectId);
            });
            Phone.await(() -> TeamManager.teamMembers == null);
            UiManager.closeWindow(team);

            closePopups(); // the earlier notices would take the tap
            // 500 carries the invited player's object id.
            peer.send(500, o -> o.writeInt(GameState.instance.objectId)); // now the peer invites us
            // The invitation is the popup whose listener is TeamManager, which tells it apart from
            // other notices.
            Phone.await(() -> uiField("popup") instanceof MessageBox
                    && ((MessageBox) uiField("popup")).listener instanceof TeamManager);
            tapYes((MessageBox) uiField("popup")); // 同意 (503)
            Phone.await(() -> TeamManager.teamMembers != null && TeamManager.teamMembers[1] != null);
            assertEquals(peer.objectId, TeamManager.teamLeaderId);
            // 507 with an empty body disbands the team.
            peer.send(507, o -> { }); // the leader disbands it
            Phone.await(() -> TeamManager.teamMembers == null);
        }
    }

    @Test(timeout = 180000)
    public void viewAnotherPlayer() throws Exception {
        closePopups();
        // Chat is opened before the peer speaks, so its whisper lands in the panel's lists.
        HeroAttributeTest.key('0'); // chat: the peer's line, its menu's 观察此人 (1162 → 1163)
        ChatPanel2 chat = (ChatPanel2) Phone.await(ChatPanel2.class);
        try (Peer peer = new Peer(server.port(), "viewpeer", "路人")) {
            peer.send(800, o -> {
                o.writeUTF("看我");
                o.writeByte(5);
                o.writeInt(GameState.instance.objectId);
                o.writeByte(-1);
            });
            Phone.await(() -> ChatRoomStore.messageLists[7] != null
                    && "看我".equals(((ChatMessage2) ChatRoomStore.messageLists[7].elementAt(0)).detail));
            openMenu();
            // Key 4 in the line's menu asks for the sender's details.
            HeroAttributeTest.key('4');
            PlayerViewScreen view = (PlayerViewScreen) Phone.await(PlayerViewScreen.class);
            Field info = PlayerViewScreen.class.getDeclaredField("playerInfo");
            info.setAccessible(true);
            // playerInfo is filled only when the reply arrives.
            Phone.await(() -> Phone.get(info, view) != null);
            Player p = (Player) Phone.get(info, view);
            assertEquals("路人", p.name);
            assertEquals(peer.objectId, p.objectId);
            // Counts the filled equipment slots. The server gives a new role some worn items.
            int worn = 0;
            for (Item item : p.slots) {
                worn += item != null ? 1 : 0;
            }
            assertTrue(worn > 0); // its equipment, the rest of 1163 (ItemLoader)
            UiManager.closeWindow(view);
            Phone.await(() -> Phone.window(PlayerViewScreen.class) == null);

            peer.close(); // gone: "玩家不在线" and the screen closes
            openMenu();
            HeroAttributeTest.key('4');
            Field text = MessageBox.class.getDeclaredField("text");
            text.setAccessible(true);
            // The popup's text is read by reflection to match the offline notice.
            Phone.await(() -> uiField("popup") != null && "玩家不在线".equals(Phone.get(text, uiField("popup"))));
            Phone.await(() -> Phone.window(PlayerViewScreen.class) == null);
            UiManager.closeWindow(chat);
            // Clears the private tab, as the other whisper tests do.
            ChatRoomStore.messageLists[5] = null; // the private tab as it was
        }

        // a player of the other race: of the menu's five entries only the first, to view, is open
        byte[] locked = {0, 1, 1, 1, 1};
        // 1 - typeIndex flips race 0 to 1 and 1 to 0.
        try (Peer foe = new Peer(server.port(), "foepeer", "异族", 1 - GameState.instance.typeIndex)) {
            closePopups();
            HeroAttributeTest.menu('5', '1'); // 周围玩家
            PlayerListScreen2 around = (PlayerListScreen2) Phone.await(PlayerListScreen2.class);
            Phone.await(() -> HeroAttributeTest.field(around, "players") != null);
            HeroMenuTest.lsk();
            Phone.await(() -> uiField("modalPage") instanceof Menu2);
            assertArrayEquals(locked, (byte[]) HeroAttributeTest.field(uiField("modalPage"), "itemLocked"));
            HeroAttributeTest.key('1'); // 查看角色
            PlayerViewScreen view = (PlayerViewScreen) Phone.await(PlayerViewScreen.class);
            Phone.await(() -> HeroAttributeTest.field(view, "playerInfo") != null);
            HeroMenuTest.lsk();
            Phone.await(() -> uiField("modalPage") instanceof Menu2);
            assertArrayEquals(locked, (byte[]) HeroAttributeTest.field(uiField("modalPage"), "itemLocked"));
            // The right soft key closes the menu without choosing, so the view can be closed next.
            HeroMenuTest.rsk();
            Phone.await(() -> uiField("modalPage") == null);
            UiManager.closeWindow(view);
            UiManager.closeWindow(around);
        }
    }

    @Test(timeout = 240000)
    public void guildFoundInviteRanksKickDonateUpgradeHandOverLeaveJoin() throws Exception {
        try (Peer peer = new Peer(server.port(), "guildpeer", "帮友")) {
            // test-only: the level a new role lacks (progression is another job), and the items
            // the mall sells (帮派创建符, two of each item the guild takes)
            String me = GameState.instance.name;
            // The server's copy of the role is raised to level 25 by reflection, and the client's
            // rank is set to match.
            Object role = ((java.util.Map<?, ?>) HeroAttributeTest.field(server, "rolesByName")).get(me);
            HeroAttributeTest.field(role, "level", 25);
            GameState.instance.rank = 25;
            Items.of(server).give(me, 558, 1);
            for (int id : BangManager.attrIds) {
                Items.of(server).give(me, id, 2);
            }
            Phone.await(() -> GameItemManager.countItems((byte) 0, 608) == 2);
            closePopups();

            HeroAttributeTest.menu('5', '5'); // 社交关系 → 帮派管理: 370 → 371, the name form
            GuildScreen guild = (GuildScreen) Phone.await(GuildScreen.class);
            // The guild name form's text. Creating the guild uses up item 558.
            Phone.submit(guild, "自建帮");
            Phone.await(() -> BangManager.bang != null && GameItemManager.countItems((byte) 0, 558) == 0);
            Phone.await(() -> HeroAttributeTest.field(guild, "memberList") != null);
            PagedList list = (PagedList) HeroAttributeTest.field(guild, "memberList");

            command(guild, 0, '1', '1'); // own row (by object id): 帮派指令 → 邀请入帮
            typeAndConfirm("帮友");
            // Invitation 376 with a leading 1 byte: the guild id and inviter id are read so the
            // acceptance echoes them.
            DataInputStream m = peer.await(376, in -> in.readByte() == 1);
            m.readByte();
            int guildId = m.readInt();
            m.readUTF();
            int inviter = m.readInt();
            peer.send(377, o -> { // 同意
                o.writeByte(1);
                o.writeInt(guildId);
                o.writeInt(inviter);
            });
            Phone.await(() -> BangManager.bang.items.length == 2 && list.getItems().length == 2);
            // A member entry's score holds that member's object id.
            assertEquals(peer.objectId, BangManager.bang.items[1].score);

            command(guild, 1, '7', '3'); // the peer's row: 帮派指令 → 阶级提升 (379 → 380)
            Phone.await(() -> BangManager.bang.items[1].rankLevel == 1);
            // The peer is told of the promotion by 380, with its id and new rank 1.
            peer.await(380, in -> in.readInt() == peer.objectId && in.readByte() == 1);
            command(guild, 1, '7', '4'); // 阶级降低
            Phone.await(() -> BangManager.bang.items[1].rankLevel == 0);
            command(guild, 1, '7', '2'); // 移出帮派 (383 → 384)
            Phone.await(() -> BangManager.bang.items.length == 1);
            peer.await(384, in -> in.readInt() == peer.objectId);

            command(guild, 0, '1', '1'); // invited again, the peer accepts
            typeAndConfirm("帮友");
            peer.await(376, in -> in.readByte() == 1);
            peer.send(377, o -> {
                o.writeByte(1);
                o.writeInt(guildId);
                o.writeInt(inviter);
            });
            Phone.await(() -> BangManager.bang.items.length == 2 && list.getItems().length == 2);

            // the second page of the guild's panel: an item's row, tapped once to select it and
            // again, asks how many to give (390 → 391, 392, 374)
            int x = MainGameCanvas.viewWidth / 2 + 100, pitch = IconRenderer.cellHeight - 5;
            closePopups();
            // This tap switches the panel to its second page.
            Phone.tap(x, GraphicUtil.marginY + 200);
            for (int i = 0; i < 4; i++) {
                int y = GraphicUtil.marginY - 7 + (i + 1) * pitch + pitch / 2;
                // The first tap only selects the row, so taps repeat until the amount box appears.
                Phone.await(() -> {
                    Phone.tap(x, y);
                    return JuiceMIDlet.dsp.getCurrent() instanceof ConfirmTextBox;
                });
                typeAndConfirm("2");
                // A final copy of i for the lambda.
                int k = i;
                Phone.await(() -> BangManager.getAttributeValue(k) == 2);
            }
            // Four items at 2 each add up to an activity of 8.
            Phone.await(() -> BangManager.bang.maxValue == 8); // the activity
            openMenu(); // 菜单: 帮派升级 (393 → 394, 374)
            HeroAttributeTest.key('3');
            // After the upgrade the guild's typeCode is 2 and the given items count from 0 again.
            Phone.await(() -> BangManager.bang.typeCode == 2 && BangManager.getAttributeValue(0) == 0);

            command(guild, 1, '7', '5'); // 变更帮主 (387 → 388)
            // Entry 0 is the master, and it now holds the peer's id.
            Phone.await(() -> BangManager.bang.items[0].score == peer.objectId);
            command(guild, 1, '7', '7'); // now a plain member: 退出帮派 (385 → 386)
            // Leaving clears the client's guild and closes its screen.
            Phone.await(() -> BangManager.bang == null);
            peer.await(386, in -> in.readInt() == GameState.instance.objectId);
            Phone.await(() -> Phone.window(GuildScreen.class) == null);

            closePopups();
            // 375 from the peer carries the invited player's object id.
            peer.send(375, o -> o.writeInt(GameState.instance.objectId)); // the new master invites us
            Phone.await(() -> uiField("popup") instanceof MessageBox
                    && ((MessageBox) uiField("popup")).listener instanceof BangManager);
            tapYes((MessageBox) uiField("popup")); // 同意 (377 → 378, 374)
            Phone.await(() -> BangManager.bang != null && BangManager.bang.items.length == 2);
            // Rejoining brings back the same guild, with two members.
            assertEquals("自建帮", BangManager.bang.name);
        }
    }

    /** Selects a row of the guild's member list, opens its menu and picks two entries by key. */
    private static void command(GuildScreen guild, int row, char entry, char sub) throws Exception {
        // Row y starts at originY plus topPadding. Each row takes itemHeight plus four paddings:
        // with 30 and 5, the step is 50 and row 1's centre is y + 75. Taps repeat until the row is
        // selected, and a tap on the selected row opens its menu. If no menu opened, openMenu taps
        // for it.
        closePopups();
        PagedList list = (PagedList) HeroAttributeTest.field(guild, "memberList");
        int y = (Integer) HeroAttributeTest.field(list, "originY") + (Integer) HeroAttributeTest.field(list, "topPadding");
        int step = (Integer) HeroAttributeTest.field(list, "itemHeight") + 4 * (Integer) HeroAttributeTest.field(list, "topPadding");
        Phone.await(() -> {
            Phone.tap(GraphicUtil.marginX + 40, y + row * step + step / 2); // on the selected row: its menu
            return list.getSelectedIndex() == row;
        });
        if (uiField("modalPage") == null) {
            openMenu();
        }
        HeroAttributeTest.key(entry);
        HeroAttributeTest.key(sub);
    }

    @Test(timeout = 180000)
    public void droppedConnectionResumes() throws Exception {
        try (Peer peer = new Peer(server.port(), "droppeer", "断线友")) {
            closePopups();
            HeroAttributeTest.key('0'); // the chat panel
            ChatPanel2 chat = (ChatPanel2) Phone.await(ChatPanel2.class);
            // The server cuts the phone's socket, but the client is not told.
            server.drop(GameState.instance.name); // the network drops the phone's connection
            // the writes after it fail; the client connects again and resumes with 10005: the
            // stand-in takes the lines again, as the phone's, and its own line comes back to it
            String[] line = {null};
            // Each pass sends a new numbered line. The loop ends only when the region tab's newest
            // line is the one just sent, so the line made a full round trip after the reconnect.
            for (int i = 0; line[0] == null || !line[0].equals(lastLine()); i++) {
                chat.onKey(1140); // 频道发言
                ChatForm form = (ChatForm) awaitDisplay(ChatForm.class);
                line[0] = "还在吗" + i;
                form.contentField.setString(line[0]);
                form.channelGroup.setSelectedIndex(1, true); // 地区
                chat.commandAction(form.sendCommand, form);
                // One second between tries gives the client time to notice the drop and connect
                // again.
                Thread.sleep(1000);
            }
            // The peer sees the resumed session's line with the phone's name and its unchanged
            // object id.
            DataInputStream m = peer.await(801, in -> in.readByte() == 1 && in.readUTF().equals(GameState.instance.name));
            m.readByte();
            m.readUTF();
            assertEquals(GameState.instance.objectId, m.readInt());
            UiManager.closeWindow(chat);
        }
    }

    private static String lastLine() {
        // Returns null while tab 1 is empty, otherwise the text of its first entry.
        Vector<?> lines = ChatRoomStore.messageLists[1];
        return lines == null ? null : ((ChatMessage2) lines.elementAt(0)).detail;
    }

    /** Taps 菜单 until the menu is up (the first tap after a form or a popup may be taken by it). */
    private static void openMenu() throws InterruptedException {
        // Popups are closed first so the tap reaches the menu button.
        closePopups();
        Phone.await(() -> {
            Phone.tap(97, 335);
            return uiField("modalPage") != null;
        });
    }

    /** UiManager's private popup, popupStack or modalPage. */
    private static Object uiField(String name) {
        try {
            Field f = UiManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection errors are rethrown unchecked so callers can use this inside await
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the left button of a yes / no popup, once its first paint has laid it out. */
    private static void tapYes(MessageBox ask) throws Exception {
        // The popup's position is set only once it has been painted, so the tap waits for a
        // height.
        Phone.await(() -> ask.height > 0);
        Field left = MessageBox.class.getDeclaredField("left");
        left.setAccessible(true);
        // The yes button is taken to be 30 pixels in from the popup's left edge and 15 pixels
        // above its bottom.
        Phone.tap((Integer) left.get(ask) + 30, ask.top + ask.height - 15);
    }

    private static void closePopups() {
        // Closing one popup can expose another stacked under it, so the loop runs until none is
        // left.
        while (uiField("popup") != null) {
            UiManager.closeWindow((MessageBox) uiField("popup"));
        }
    }

    /** Fills the open ConfirmTextBox and presses its 确定. */
    private static void typeAndConfirm(String text) throws Exception {
        ConfirmTextBox box = (ConfirmTextBox) awaitDisplay(ConfirmTextBox.class);
        box.setString(text);
        // okCommand is private to ConfirmTextBox, so it is read by reflection and passed to
        // commandAction as a press of 确定.
        Field ok = ConfirmTextBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((Command) ok.get(box), box);
    }

    private static Displayable awaitDisplay(Class<?> type) throws InterruptedException {
        // Forms and text boxes are LCDUI displayables set on the MIDlet's display, not UiManager
        // windows, so they are awaited there.
        Phone.await(() -> type.isInstance(JuiceMIDlet.dsp.getCurrent()));
        return JuiceMIDlet.dsp.getCurrent();
    }
}
