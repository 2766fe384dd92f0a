// A stand-in for the game's server, which can't be had: the social jobs (chat, mail, friends, team,
// view another player, nearby players, guild, flowers), kept in memory across the open connections.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Msg;
import standin.StandInServer.Role;
import standin.StandInServer.Session;

/**
 * Chat 800 → 801 (803 → 804 settings, 1140 → 1141 a linked task), mail 520/523 → 521 and 522,
 * 524 → 535, 525 → 526, 527 → 528, 530 → 531, 532 → 533; friends 516 → 517, 512 → 513,
 * 514 → 515 (511, 518 pushed); team 500 → 502/505, 503 → 501, 504/507/508 → 506 (509 member
 * stats), 410 → 411; view player 1162 → 1163; nearby players 1160 → 1161; guild 370 → 371,
 * 372 → 373/374, 375 → 376, 377 → 378, 379 → 380, 383 → 384, 385 → 386, 387 → 388, 390 → 391,
 * 393 → 394; flowers 1300. Players are named in messages by their object id on the map (chat,
 * team, nearby, guild) or by role id (mail, friends); where a message carries one, either is
 * accepted.
 */
public final class Social implements Part {
    private static final int MAILBOX_SIZE = 20;
    private static final int FRIENDS_SIZE = 50;
    private static final int CAMP_SHOUTS = 10;
    /** The guild's four donated attributes, whose ids are also the items donated (BangManager.attrIds). */
    private static final int[] ATTRS = {572, 584, 596, 608};
    private static final int GUILD_SIZE = 30;
    /** Founding a guild: the role's level and the item 帮派创建符 it uses up (BangManager.tryCreateBang). */
    private static final int GUILD_LEVEL = 25, GUILD_TOKEN = Items.CHARTER;
    /** At most this many elders (rank 2) and vice-masters (rank 3); the top guild level. */
    private static final int ELDERS = 4, VICES = 2, GUILD_TOP = 5;
    /** 情义花, given to another player (1300). */
    public static final int FLOWER = 1601;
    /** The emote sheet (GameResources.SLOT_EMOTION_ICON) and its frames (emotion.blz, EmoteScreen 0..19). */
    private static final int EMOTE_SHEET = 6, EMOTES = 20;

    static { // the social items, sold in the mall (package 9006); the 帮派创建符 is Items' (package 道具)
        Items.Thing t;
        String[] names = {"精粹之珠", "流年之玉", "勇者之章", "王者之冠"}; // BangManager.rankTitles
        for (int i = 0; i < ATTRS.length; i++) {
            t = Items.item(ATTRS[i], 0, names[i], 6 + i, 10);
            t.stackLimit = 20;
            t.description = "上缴帮派，用于帮派升级。";
        }
        t = Items.item(FLOWER, 0, "情义花", 10, 1);
        t.stackLimit = 99;
        t.description = "赠送给其他玩家。";
        Items.MALL_NAMES.put(9006, "社交");
        Items.MALL.put(9006, new Items.Offer[] {new Items.Offer(ATTRS[0], 1),
                new Items.Offer(ATTRS[1], 1), new Items.Offer(ATTRS[2], 1), new Items.Offer(ATTRS[3], 1),
                new Items.Offer(FLOWER, 1)});
    }

    private final StandInServer server;

    static final class Mail {
        int id;
        int senderId;
        String sender, title, body, sent, expires;
        byte attachType; // 0 none, 1 coins, 2 an item
        int coins;
        Items.Thing item;
        byte status; // 0 new, 1 read, 2 kept (favourite)
    }

    static final class Team {
        final List<Role> members = new ArrayList<>(); // index 0 is the leader
    }

    static final class Guild {
        int id;
        String name;
        int level = 1;
        final int[] attrs = new int[4];   // the four donated attributes (ids 572, 584, 596, 608)
        int activity; // one a donated item
        final List<Role> members = new ArrayList<>(); // index 0 is the master
        final Map<Role, Byte> ranks = new HashMap<>();
    }

    private int nextMailId = 1;
    private int nextGuildId = 1;
    private final Map<Role, List<Mail>> mailboxes = new HashMap<>();
    /** Per role: the other role → 'F' (friend) or 'B' (blocked), in the order added. */
    private final Map<Role, Map<Role, Character>> contacts = new HashMap<>();
    private final Map<Role, Team> teams = new HashMap<>();
    /** invitee → inviter, while a team invitation waits for its answer. */
    private final Map<Role, Role> invites = new HashMap<>();
    private final Map<Role, byte[]> chatSettings = new HashMap<>();
    private final Map<Role, Integer> campShouts = new HashMap<>();
    private final Map<Role, Guild> guilds = new HashMap<>();
    private final Map<String, Guild> guildsByName = new HashMap<>();
    /** invitee → guild, while a guild invitation waits for its answer. */
    private final Map<Role, Guild> guildInvites = new HashMap<>();

    Social(StandInServer server) {
        this.server = server;
    }

    @Override
    public synchronized boolean handle(Session s, short id, DataInputStream in) throws IOException {
        if (s.role == null) {
            return false;
        }
        switch (id) {
            case 800: chat(s, in); return true;
            case 803: chatSettings(s, in); return true;
            case 520: sendMail(s, server.rolesByName.get(in.readUTF()), in); return true;
            case 523: sendMail(s, role(in.readInt()), in); return true;
            case 524: mailOp(s, in.readInt(), 535); return true;
            case 525: mailOp(s, in.readInt(), 526); return true;
            case 527: clearMail(s); return true;
            case 530: mailOp(s, in.readInt(), 531); return true;
            case 532: mailOp(s, in.readInt(), 533); return true;
            case 516: friendList(s); return true;
            case 512: addContact(s, in.readUTF(), (char) in.readByte()); return true;
            case 514: removeContact(s, in.readInt()); return true;
            case 500: invite(s, in); return true;
            case 503: answer(s, in.readInt(), in.readByte()); return true;
            case 504: leave(s, in.readByte(), in.readInt()); return true;
            case 507: disband(s); return true;
            case 508: newLeader(s, in.readInt()); return true;
            case 510: return true; // the client's ack once its team exists
            case 410: resetDungeon(s); return true;
            case 1162: viewPlayer(s, in.readInt()); return true;
            case 1160: nearby(s); return true;
            case 370: guildOpen(s); return true;
            case 372: guildCreate(s, in.readUTF()); return true;
            case 375: guildInvite(s, in); return true;
            case 377: guildAnswer(s, in); return true;
            case 385: guildLeave(s); return true;
            case 390: guildDonate(s, in.readInt(), in.readInt()); return true;
            case 379: guildRank(s, in.readInt(), in.readInt(), in.readByte()); return true;
            case 383: guildKick(s, in.readInt(), in.readInt()); return true;
            case 387: guildMaster(s, in.readInt()); return true;
            case 393: guildUpgrade(s); return true;
            case 1300: flowers(s, in.readInt(), in.readInt()); return true;
            case 1140: task(s, in.readInt()); return true;
            default: return false;
        }
    }

    /** After 305: push the waiting mail, the chat settings, the guild, and tell friends who came online. */
    @Override
    public synchronized void entered(Session s) throws IOException {
        for (Mail m : box(s.role)) {
            pushMail(s, m);
        }
        byte[] table = chatSettings.get(s.role);
        if (table != null) {
            Msg r = new Msg();
            r.out.write(table);
            s.send(804, r.buf);
        }
        connected(s, true);
    }

    /**
     * The role comes on line (entry, or its session resumed) or goes off line: 511 to those who have
     * it in their contacts, and the guild (374) to its members on line, whose ids for it change.
     */
    @Override
    public synchronized void connected(Session s, boolean open) throws IOException {
        for (Map.Entry<Role, Map<Role, Character>> e : contacts.entrySet()) {
            Session other = online(e.getKey());
            if (other != null && e.getValue().get(s.role) != null) {
                Msg r = new Msg();
                r.out.writeInt(s.role.id);
                r.out.writeByte(open ? 0 : 1); // on line / off line
                r.out.writeByte(s.role.level);
                other.send(511, r.buf);
            }
        }
        Guild g = guilds.get(s.role);
        if (g != null) {
            for (Session x : members(g)) {
                sendGuild(x, g);
            }
        }
    }

    // ---- players ----------------------------------------------------------------------------

    private Session online(Role role) {
        synchronized (server.sessions) {
            for (Session x : server.sessions) {
                if (x.role == role && role != null) {
                    return x;
                }
            }
        }
        return null;
    }

    private List<Session> inGame() {
        List<Session> list = new ArrayList<>();
        synchronized (server.sessions) {
            for (Session x : server.sessions) {
                if (x.role != null) {
                    list.add(x);
                }
            }
        }
        return list;
    }

    /** A role by its role id, or by the object id of its player on the map. */
    private Role role(int id) {
        synchronized (server) {
            for (Role r : server.rolesByName.values()) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        for (Session x : inGame()) {
            if (x.objectId == id) {
                return x.role;
            }
        }
        return null;
    }

    private boolean blocks(Role owner, Role other) {
        Map<Role, Character> c = contacts.get(owner);
        return c != null && Character.valueOf('B').equals(c.get(other));
    }

    // ---- chat -------------------------------------------------------------------------------

    /** 800: UTF text, byte channel, [int target for 5], byte link type, [byte or int link id]. */
    private void chat(Session s, DataInputStream in) throws IOException {
        String text = emotes(in.readUTF());
        byte channel = in.readByte();
        int target = channel == 5 ? in.readInt() : -1;
        byte[] link = link(s, in.readByte(), in);
        List<Session> to = new ArrayList<>();
        short left = -1;
        String targetName = null;
        switch (channel) {
            case 0: {
                Team t = teams.get(s.role);
                if (t == null) {
                    return;
                }
                for (Role r : t.members) {
                    add(to, online(r));
                }
                break;
            }
            case 1:
                for (Session x : inGame()) {
                    if (x.role.mapId == s.role.mapId) {
                        to.add(x);
                    }
                }
                break;
            case 2: {
                Guild g = guilds.get(s.role);
                if (g == null) {
                    StandInServer.sendEvent(s, -301);
                    return;
                }
                for (Role r : g.members) {
                    add(to, online(r));
                }
                break;
            }
            case 3: {
                int n = campShouts.getOrDefault(s.role, CAMP_SHOUTS);
                if (n <= 0) {
                    StandInServer.sendEvent(s, -303);
                    return;
                }
                campShouts.put(s.role, n - 1);
                left = (short) (n - 1);
                for (Session x : inGame()) {
                    if (x.role.race == s.role.race) {
                        to.add(x);
                    }
                }
                break;
            }
            case 4:
                to.addAll(inGame());
                break;
            case 5: {
                Role r = role(target);
                Session other = online(r);
                if (other == null) { // 807 byte 0: the addressee is not on line
                    Msg gone = new Msg();
                    gone.out.writeByte(0);
                    s.send(807, gone.buf);
                    return;
                }
                if (blocks(r, s.role)) {
                    StandInServer.sendEvent(s, -312);
                    return;
                }
                targetName = r.name;
                to.add(s);
                if (other != s) {
                    to.add(other);
                }
                recent(s, r);
                recent(other, s.role);
                break;
            }
            default:
                return;
        }
        for (Session x : to) {
            if (channel != 5 && blocks(x.role, s.role)) {
                continue;
            }
            Msg r = new Msg();
            DataOutputStream o = r.out;
            o.writeByte(channel);
            o.writeUTF(s.role.name);
            o.writeInt(s.objectId);
            o.writeByte(-1); // no rank icon
            if (channel == 4) {
                o.writeByte(s.role.race);
            } else if (channel == 3) {
                o.writeShort(left);
            } else if (channel == 5) {
                o.writeUTF(targetName);
            }
            o.writeUTF(text);
            o.write(link);
            x.send(801, r.buf);
        }
    }

    /** Each "[n]" the chat form puts in for emote n becomes the icon tag TextLayout draws: "/Z" + (sheet + 10) + (n + 10) + "z/". */
    private static String emotes(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[([1-9]?\\d)\\]").matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            m.appendReplacement(b, n < EMOTES ? "/Z" + (EMOTE_SHEET + 10) + (n + 10) + "z/" : "$0");
        }
        return m.appendTail(b).toString();
    }

    /**
     * The link of an 800 as 801 carries it: 0 an item of the sender's bag (800: byte slot) → byte 0,
     * byte type, int id, int code, byte rarity, byte icon, UTF name, byte usage type; 1 a task
     * (800: int id) → byte 1, UTF name, int id; else byte -1.
     */
    private byte[] link(Session s, byte type, DataInputStream in) throws IOException {
        Msg r = new Msg();
        DataOutputStream o = r.out;
        if (type == 0) {
            int slot = in.readByte();
            Items.Stock stock = server.part(Items.class).stock(s.role);
            synchronized (stock) {
                Items.Thing t = slot >= 0 && slot < stock.bag.length ? stock.bag[slot] : null;
                if (t != null) {
                    o.writeByte(0);
                    o.writeByte(t.type);
                    o.writeInt(t.id);
                    o.writeInt(t.code);
                    o.writeByte(t.rarity);
                    o.writeByte(t.index);
                    o.writeUTF(t.name);
                    o.writeByte(t.usageType);
                }
            }
        } else if (type == 1) {
            World.Quest q = server.part(World.class).quests.get(in.readInt());
            if (q != null) {
                o.writeByte(1);
                o.writeUTF(q.name);
                o.writeInt(q.id);
            }
        }
        if (r.buf.size() == 0) {
            o.writeByte(-1);
        }
        return r.buf.toByteArray();
    }

    /**
     * 1140 task id → 1141 (TaskManager.handleTaskMessage): int id, UTF name, UTF text, int level,
     * int cooldown, byte 0 items, byte 0 materials, byte 0 counters, byte n, n × (int object id,
     * UTF name) the places to walk to.
     */
    private void task(Session s, int id) throws IOException {
        World.Quest q = server.part(World.class).quests.get(id);
        if (q == null) {
            return;
        }
        Msg r = new Msg();
        DataOutputStream o = r.out;
        o.writeInt(q.id);
        o.writeUTF(q.name);
        o.writeUTF(q.offer);
        o.writeInt(q.level);
        o.writeInt(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(q.route.length);
        for (int i = 0; i < q.route.length; i++) {
            o.writeInt(q.route[i]);
            o.writeUTF(q.routeNames[i]);
        }
        s.send(1141, r.buf);
    }

    private static void add(List<Session> list, Session s) {
        if (s != null) {
            list.add(s);
        }
    }

    /** 518 recent player: int id, UTF name, byte status (0 online). */
    private void recent(Session s, Role other) throws IOException {
        Msg r = new Msg();
        r.out.writeInt(other.id);
        r.out.writeUTF(other.name);
        r.out.writeByte(online(other) != null ? 0 : 1);
        s.send(518, r.buf);
    }

    /** 803: six (off, colour, no blink) triples; kept for the role and sent back as 804. */
    private void chatSettings(Session s, DataInputStream in) throws IOException {
        byte[] table = new byte[18];
        in.readFully(table);
        chatSettings.put(s.role, table);
        Msg r = new Msg();
        r.out.write(table);
        s.send(804, r.buf);
    }

    // ---- mail -------------------------------------------------------------------------------

    private List<Mail> box(Role role) {
        return mailboxes.computeIfAbsent(role, k -> new ArrayList<>());
    }

    /**
     * 520 / 523 after the recipient: UTF title, UTF body, byte has attachment, [byte type 1 (int
     * coins) or 2 (int bag slot, int count)]. The fee (30, or 200 with an attachment) and the coins
     * come off the sender's gold (94), an item out of the bag (96); then 522 to the recipient.
     */
    private void sendMail(Session s, Role to, DataInputStream in) throws IOException {
        String title = in.readUTF();
        String body = in.readUTF();
        byte attachType = 0;
        int coins = 0, slot = -1, count = 0;
        if (in.readByte() == 1) {
            attachType = in.readByte();
            if (attachType == 2) {
                slot = in.readInt();
                count = in.readInt();
            } else if (attachType == 1) {
                coins = in.readInt();
            }
        }
        Items.Stock stock = server.part(Items.class).stock(s.role);
        Msg r = new Msg();
        synchronized (stock) {
            int fee = attachType == 0 ? 30 : 200;
            Items.Thing t = slot >= 0 && slot < stock.bag.length ? stock.bag[slot] : null;
            if (to == null) {
                r.out.writeByte(0);
            } else if (to == s.role) {
                r.out.writeByte(3);
            } else if (to.race != s.role.race) {
                r.out.writeByte(4);
            } else if (blocks(to, s.role)) {
                r.out.writeByte(7);
            } else if (box(to).size() >= MAILBOX_SIZE) {
                r.out.writeByte(6);
            } else if (attachType == 2 && (t == null || t.bound || count <= 0 || count > t.count)
                    || coins < 0) {
                r.out.writeByte(2);
            } else if (stock.gold < fee + coins) {
                r.out.writeByte(8);
            } else {
                Mail m = new Mail();
                m.id = nextMailId++;
                m.senderId = s.role.id;
                m.sender = s.role.name;
                m.title = title;
                m.body = body;
                long now = System.currentTimeMillis();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                m.sent = f.format(new Date(now));
                m.expires = f.format(new Date(now + 30L * 24 * 3600 * 1000));
                m.attachType = attachType;
                m.coins = coins;
                gold(s, stock, -(fee + coins));
                if (attachType == 2) {
                    m.item = t.copy();
                    m.item.count = count;
                    t.count -= count;
                    if (t.count == 0) {
                        stock.bag[slot] = null;
                    }
                    bagSlot(s, stock, slot);
                }
                box(to).add(m);
                Session other = online(to);
                if (other != null) {
                    pushMail(other, m);
                }
                r.out.writeByte(1);
                r.out.writeInt(fee);
            }
        }
        s.send(521, r.buf);
    }

    /** 94: the gold changed by delta (short field, int 0 = self, int delta, int value). */
    private static void gold(Session s, Items.Stock stock, int delta) throws IOException {
        stock.gold += delta;
        Msg r = new Msg();
        r.out.writeShort(Items.FIELD_GOLD);
        r.out.writeInt(0);
        r.out.writeInt(delta);
        r.out.writeInt(stock.gold);
        s.send(94, r.buf);
    }

    /** 96: one bag cell (byte slot, byte 0 empty, or byte 1, byte 0, byte count, item record). */
    private static void bagSlot(Session s, Items.Stock stock, int slot) throws IOException {
        Msg r = new Msg();
        Items.Thing t = stock.bag[slot];
        r.out.writeByte(slot);
        r.out.writeByte(t == null ? 0 : 1);
        if (t != null) {
            r.out.writeByte(0);
            r.out.writeByte(t.count);
            Items.writeRecord(r.out, t);
        }
        s.send(96, r.buf);
    }

    /**
     * 522: int mailId, int senderId, UTF sender, UTF title, UTF body, UTF sent, byte attachment
     * type, byte status, [UTF expires unless kept], then for coins int amount, for an item byte
     * type, int id, int code, byte 0, byte rarity, int count, UTF name, byte icon.
     */
    private void pushMail(Session s, Mail m) throws IOException {
        Msg r = new Msg();
        DataOutputStream o = r.out;
        o.writeInt(m.id);
        o.writeInt(m.senderId);
        o.writeUTF(m.sender);
        o.writeUTF(m.title);
        o.writeUTF(m.body);
        o.writeUTF(m.sent);
        o.writeByte(m.attachType);
        o.writeByte(m.status);
        if (m.status != 2) {
            o.writeUTF(m.expires);
        }
        if (m.attachType == 1) {
            o.writeInt(m.coins);
        } else if (m.attachType == 2) {
            o.writeByte(m.item.type);
            o.writeInt(m.item.id);
            o.writeInt(m.item.code);
            o.writeByte(0);
            o.writeByte(m.item.rarity);
            o.writeInt(m.item.count);
            o.writeUTF(m.item.name);
            o.writeByte(m.item.index);
        }
        s.send(522, r.buf);
    }

    /** 524 read → 535, 525 delete → 526, 530 take the attachment → 531 (or 521 code 5), 532 keep → 533. */
    private void mailOp(Session s, int mailId, int reply) throws IOException {
        Mail m = null;
        for (Mail x : box(s.role)) {
            if (x.id == mailId) {
                m = x;
            }
        }
        if (m == null) {
            return;
        }
        if (reply == 535) {
            if (m.status != 0) {
                return;
            }
            m.status = 1;
        } else if (reply == 526) {
            box(s.role).remove(m);
        } else if (reply == 531) {
            if (!take(s, m)) {
                Msg r = new Msg();
                r.out.writeByte(5);
                s.send(521, r.buf);
                return;
            }
            m.attachType = 0;
            m.coins = 0;
            m.item = null;
        } else {
            m.status = 2;
        }
        Msg r = new Msg();
        r.out.writeInt(mailId);
        s.send(reply, r.buf);
    }

    /** The attachment into the role's gold (94) or a free bag cell (96); false when there is none or no room. */
    private boolean take(Session s, Mail m) throws IOException {
        Items.Stock stock = server.part(Items.class).stock(s.role);
        synchronized (stock) {
            if (m.attachType == 1) {
                gold(s, stock, m.coins);
                return true;
            }
            for (int i = 0; m.attachType == 2 && i < stock.bag.length; i++) {
                if (stock.bag[i] == null) {
                    stock.bag[i] = m.item;
                    bagSlot(s, stock, i);
                    return true;
                }
            }
            return false;
        }
    }

    /** 527 → 528 byte 1: the mailbox emptied. */
    private void clearMail(Session s) throws IOException {
        box(s.role).clear();
        Msg r = new Msg();
        r.out.writeByte(1);
        s.send(528, r.buf);
    }

    // ---- friends ----------------------------------------------------------------------------

    private Map<Role, Character> contacts(Role role) {
        return contacts.computeIfAbsent(role, k -> new LinkedHashMap<>());
    }

    /** int id, UTF name, byte kind, byte status (0 online, 1 offline), byte level, byte gender, byte 0, byte profession. */
    private void writeEntry(DataOutputStream o, Role r, char kind) throws IOException {
        o.writeInt(r.id);
        o.writeUTF(r.name);
        o.writeByte(kind);
        o.writeByte(online(r) != null ? 0 : 1);
        o.writeByte(r.level);
        o.writeByte(r.gender);
        o.writeByte(0);
        o.writeByte(r.profession);
    }

    /** 516 → 517: int n, n × (byte 1, entry). */
    private void friendList(Session s) throws IOException {
        Msg r = new Msg();
        Map<Role, Character> c = contacts(s.role);
        r.out.writeInt(c.size());
        for (Map.Entry<Role, Character> e : c.entrySet()) {
            r.out.writeByte(1);
            writeEntry(r.out, e.getKey(), e.getValue());
        }
        s.send(517, r.buf);
    }

    /** 512 name, 'F' or 'B' → 513: byte kind (70 / 66), byte ok, byte code, [UTF name, entry]. */
    private void addContact(Session s, String name, char kind) throws IOException {
        Role other = server.rolesByName.get(name);
        Map<Role, Character> c = contacts(s.role);
        int code;
        if (other == s.role) {
            code = -53;
        } else if (other == null) {
            code = -51;
        } else if (Character.valueOf(kind).equals(c.get(other))) {
            code = -50;
        } else if (other.race != s.role.race) {
            code = -52;
        } else if (c.size() >= FRIENDS_SIZE) {
            code = -56;
        } else {
            code = kind == 'B' ? -54 : -55;
        }
        Msg r = new Msg();
        r.out.writeByte(kind == 'B' ? 66 : 70);
        r.out.writeByte(code == -54 || code == -55 ? 1 : 0);
        r.out.writeByte(code);
        if (code == -54 || code == -55) {
            c.remove(other); // a player is in one list only; the entry moves to the end
            c.put(other, kind);
            r.out.writeUTF(other.name);
            writeEntry(r.out, other, kind);
        }
        s.send(513, r.buf);
    }

    /** 514 id → 515: UTF name, byte list (0 blocked, 1 friends), byte ok. */
    private void removeContact(Session s, int id) throws IOException {
        Role other = role(id);
        Character kind = other == null ? null : contacts(s.role).remove(other);
        if (kind == null) {
            return;
        }
        Msg r = new Msg();
        r.out.writeUTF(other.name);
        r.out.writeByte(kind == 'B' ? 0 : 1);
        r.out.writeByte(1);
        s.send(515, r.buf);
    }

    // ---- team -------------------------------------------------------------------------------

    /** 500: int object id, [UTF name when the id is negative]. */
    private void invite(Session s, DataInputStream in) throws IOException {
        int id = in.readInt();
        Role other = id < 0 ? server.rolesByName.get(in.readUTF()) : role(id);
        Session o = online(other);
        Team mine = teams.get(s.role);
        Msg r = new Msg();
        if (o == null) {
            r.out.writeByte(0);
        } else if (mine != null && mine == teams.get(other)) {
            r.out.writeByte(1);
            r.out.writeUTF(other.name);
        } else if (other.race != s.role.race) {
            r.out.writeByte(2);
        } else if (blocks(other, s.role)) {
            r.out.writeByte(3);
            r.out.writeUTF(other.name);
        } else if (teams.get(other) != null) {
            r.out.writeByte(4);
            r.out.writeUTF(other.name);
        } else if (invites.get(other) != null) {
            r.out.writeByte(5);
            r.out.writeUTF(other.name);
        } else if (mine != null && (mine.members.get(0) != s.role || mine.members.size() >= 5)) {
            return; // the client checks both first
        } else {
            invites.put(other, s.role);
            r.out.writeInt(s.objectId);
            r.out.writeUTF(s.role.name);
            o.send(502, r.buf);
            return;
        }
        s.send(505, r.buf);
    }

    /** 503 inviter id, byte yes → 501 to both (1 = the team; 2-4, 6 failures). */
    private void answer(Session s, int inviterId, byte yes) throws IOException {
        Role inviter = role(inviterId);
        if (inviter == null || invites.get(s.role) != inviter) {
            return;
        }
        invites.remove(s.role);
        Session o = online(inviter);
        Team t = teams.get(inviter);
        Msg r = new Msg();
        if (yes == 0) {
            if (o != null) {
                r.out.writeByte(6);
                r.out.writeUTF(s.role.name);
                o.send(501, r.buf);
            }
            return;
        } else if (o == null) {
            r.out.writeByte(2);
        } else if (t != null && t.members.size() >= 5) {
            r.out.writeByte(3);
        } else if (teams.get(s.role) != null) {
            r.out.writeByte(4);
        } else {
            if (t == null) {
                t = new Team();
                t.members.add(inviter);
                teams.put(inviter, t);
            } else {
                for (Role m : t.members) { // 506 1: the team gains a member
                    Session x = online(m);
                    if (x != null) {
                        Msg a = new Msg();
                        a.out.writeByte(1);
                        a.out.writeInt(objectId(t.members.get(0)));
                        a.out.writeUTF(t.members.get(0).name);
                        a.out.writeInt(s.objectId);
                        a.out.writeUTF(s.role.name);
                        x.send(506, a.buf);
                    }
                }
            }
            t.members.add(s.role);
            teams.put(s.role, t);
            if (t.members.size() == 2) {
                sendTeam(o, t);
            }
            sendTeam(s, t);
            stats(t);
            return;
        }
        s.send(501, r.buf);
    }

    /** 501 1: int leader, UTF leader name, byte n, n × (int id, UTF name) for the other members. */
    private void sendTeam(Session s, Team t) throws IOException {
        Msg r = new Msg();
        DataOutputStream o = r.out;
        o.writeByte(1);
        o.writeInt(objectId(t.members.get(0)));
        o.writeUTF(t.members.get(0).name);
        o.writeByte(t.members.size() - 1);
        for (int i = 1; i < t.members.size(); i++) {
            o.writeInt(objectId(t.members.get(i)));
            o.writeUTF(t.members.get(i).name);
        }
        s.send(501, r.buf);
    }

    private int objectId(Role role) {
        Session s = online(role);
        return s == null ? role.id : s.objectId;
    }

    /** 509 attribute 0 to every member about every member: id, hp, level, max hp, mp, level, profession, race. */
    private void stats(Team t) throws IOException {
        for (Role to : t.members) {
            Session x = online(to);
            if (x == null) {
                continue;
            }
            for (Role m : t.members) {
                Msg r = new Msg();
                DataOutputStream o = r.out;
                o.writeShort(0);
                o.writeInt(objectId(m));
                o.writeInt(100);
                o.writeInt(m.level);
                o.writeInt(100);
                o.writeInt(100);
                o.writeByte(m.level);
                o.writeByte(m.profession);
                o.writeByte(m.race);
                x.send(509, r.buf);
            }
        }
    }

    private void toTeam(Team t, int kind, Integer id) throws IOException {
        for (Role m : t.members) {
            Session x = online(m);
            if (x != null) {
                Msg r = new Msg();
                r.out.writeByte(kind);
                if (id != null) {
                    r.out.writeInt(id);
                }
                x.send(506, r.buf);
            }
        }
    }

    /** 504 byte 0 (leave, leader id) or 1 (kick, member id) → 506 0 to the team and the one gone. */
    private void leave(Session s, byte kick, int id) throws IOException {
        Team t = teams.get(s.role);
        if (t == null) {
            return;
        }
        Role gone = s.role;
        if (kick == 1) {
            gone = role(id);
            if (t.members.get(0) != s.role || gone == null || teams.get(gone) != t || gone == s.role) {
                return;
            }
        }
        boolean leader = t.members.get(0) == gone;
        toTeam(t, 0, objectId(gone)); // the one gone is still in the list, so it hears of it too
        t.members.remove(gone);
        teams.remove(gone);
        if (t.members.size() < 2) {
            toTeam(t, 2, null);
            for (Role m : t.members) {
                teams.remove(m);
            }
        } else if (leader) {
            toTeam(t, 4, objectId(t.members.get(0))); // the leader left: the next member leads
        }
    }

    /**
     * 410 → 411 short: 0 the dungeons reset, -151 only the leader may. The stand-in has no dungeons,
     * so nobody is in one (-153 the player, -152 a member).
     */
    private void resetDungeon(Session s) throws IOException {
        Team t = teams.get(s.role);
        Msg r = new Msg();
        r.out.writeShort(t != null && t.members.get(0) != s.role ? -151 : 0);
        s.send(411, r.buf);
    }

    /** 507 → 506 2 to every member (the leader only). */
    private void disband(Session s) throws IOException {
        Team t = teams.get(s.role);
        if (t == null || t.members.get(0) != s.role) {
            return;
        }
        toTeam(t, 2, null);
        for (Role m : t.members) {
            teams.remove(m);
        }
    }

    /** 508 member id → 506 4 new leader to every member (the leader only). */
    private void newLeader(Session s, int id) throws IOException {
        Team t = teams.get(s.role);
        Role r = role(id);
        if (t == null || t.members.get(0) != s.role || r == null || !t.members.contains(r)) {
            return;
        }
        t.members.remove(r);
        t.members.add(0, r);
        toTeam(t, 4, objectId(r));
    }

    // ---- view player, nearby players --------------------------------------------------------

    /**
     * 1162 id → 1163: int object id (-1 offline), int object id, UTF name, byte level, byte camp
     * (0 the viewer's, as in 11; 1 the other race's), byte profession, UTF guild, byte gender
     * (model), byte n, n × UTF line, int object id, the worn equipment as an item list (README
     * "Item list").
     */
    private void viewPlayer(Session s, int id) throws IOException {
        Role r = role(id);
        Session o = online(r);
        Msg m = new Msg();
        DataOutputStream out = m.out;
        if (o == null) {
            out.writeInt(-1);
        } else {
            Guild g = guilds.get(r);
            Team t = teams.get(r);
            out.writeInt(o.objectId);
            out.writeInt(o.objectId);
            out.writeUTF(r.name);
            out.writeByte(r.level);
            out.writeByte(r.race == s.role.race ? 0 : 1);
            out.writeByte(r.profession);
            out.writeUTF(g == null ? "无" : g.name);
            out.writeByte(r.gender);
            out.writeByte(1);
            out.writeUTF("队伍：" + (t == null ? "无" : t.members.get(0).name + "的队伍"));
            out.writeInt(o.objectId);
            Items.Stock stock = server.part(Items.class).stock(r);
            synchronized (stock) {
                int n = 0;
                for (Items.Thing w : stock.worn) {
                    n += w != null ? 1 : 0;
                }
                out.writeByte(n);
                for (int i = 0; i < stock.worn.length; i++) {
                    if (stock.worn[i] != null) {
                        out.writeInt(stock.worn[i].count);
                        out.writeByte(i);
                        Items.writeRecord(out, stock.worn[i]);
                    }
                }
            }
        }
        s.send(1163, m.buf);
    }

    /** 1160 → 1161: byte n, n × (int object id, int object id, UTF name, byte level, byte gender, byte camp (as in 1163), byte race). */
    private void nearby(Session s) throws IOException {
        List<Session> near = new ArrayList<>();
        for (Session x : inGame()) {
            if (x != s && x.role.mapId == s.role.mapId && near.size() < 127) {
                near.add(x);
            }
        }
        Msg m = new Msg();
        m.out.writeByte(near.size());
        for (Session x : near) {
            m.out.writeInt(x.objectId);
            m.out.writeInt(x.objectId);
            m.out.writeUTF(x.role.name);
            m.out.writeByte(x.role.level);
            m.out.writeByte(x.role.gender);
            m.out.writeByte(x.role.race == s.role.race ? 0 : 1);
            m.out.writeByte(x.role.race);
        }
        s.send(1161, m.buf);
    }

    // ---- guild ------------------------------------------------------------------------------

    private void guildResult(Session s, int id, int code) throws IOException {
        Msg r = new Msg();
        r.out.writeByte(0);
        r.out.writeByte(code);
        s.send(id, r.buf);
    }

    /** 0 may found a guild, else the code: 7 has one, 5 level under 25, 6 no 帮派创建符. */
    private int founding(Session s) {
        return guilds.get(s.role) != null ? 7 : s.role.level < GUILD_LEVEL ? 5
                : count(s, GUILD_TOKEN) <= 0 ? 6 : 0;
    }

    /** 370 (may this role found a guild?) → 371 byte 1 (open the form) or 0 + code. */
    private void guildOpen(Session s) throws IOException {
        if (founding(s) != 0) {
            guildResult(s, 371, founding(s));
        } else {
            Msg r = new Msg();
            r.out.writeByte(1);
            s.send(371, r.buf);
        }
    }

    /** 372 name → one 帮派创建符 used up (96), 373 byte 1 and the guild as in 374; or 373 byte 0 + code. */
    private void guildCreate(Session s, String name) throws IOException {
        name = name.trim();
        int code = name.isEmpty() ? 2 : name.length() < 2 ? 0 : name.length() > 7 ? 1
                : guildsByName.containsKey(name) ? 4 : founding(s) != 0 ? founding(s) : -1;
        if (code < 0 && !useUp(s, GUILD_TOKEN, 1)) {
            code = 8;
        }
        if (code >= 0) {
            guildResult(s, 373, code);
            return;
        }
        Guild g = new Guild();
        g.id = nextGuildId++;
        g.name = name;
        g.members.add(s.role);
        g.ranks.put(s.role, (byte) 4);
        guilds.put(s.role, g);
        guildsByName.put(name, g);
        Msg r = new Msg();
        r.out.writeByte(1);
        writeGuild(r.out, g);
        s.send(373, r.buf);
    }

    /**
     * 374: int id, byte level, byte most members, UTF name, int × 4 donated attributes, int
     * activity, int last week's score, int this week's score, int last week's rank, byte n, n ×
     * int upgrade cost, int activity needed, byte top level, byte n, n × (int object id (role id
     * when off line), UTF name, byte rank, byte online).
     */
    private void sendGuild(Session s, Guild g) throws IOException {
        Msg r = new Msg();
        writeGuild(r.out, g);
        s.send(374, r.buf);
    }

    private void writeGuild(DataOutputStream o, Guild g) throws IOException {
        o.writeInt(g.id);
        o.writeByte(g.level);
        o.writeByte(GUILD_SIZE);
        o.writeUTF(g.name);
        for (int a : g.attrs) {
            o.writeInt(a);
        }
        o.writeInt(g.activity);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(4);
        for (int i = 0; i < 4; i++) {
            o.writeInt(cost(g));
        }
        o.writeInt(4 * cost(g));
        o.writeByte(GUILD_TOP);
        o.writeByte(g.members.size());
        for (Role m : g.members) {
            o.writeInt(objectId(m));
            o.writeUTF(m.name);
            o.writeByte(g.ranks.getOrDefault(m, (byte) 0));
            o.writeByte(online(m) != null ? 1 : 0);
        }
    }

    /** 375 int object id, [UTF name] → 376 to the invitee (1, guild id, inviter, inviter id, guild), or 376 0 + code. */
    private void guildInvite(Session s, DataInputStream in) throws IOException {
        int id = in.readInt();
        Role other = id < 0 ? server.rolesByName.get(in.readUTF()) : role(id);
        Guild g = guilds.get(s.role);
        Session o = online(other);
        int code = g == null ? 13 : o == null ? 9 : other.race != s.role.race ? 10
                : guilds.get(other) == g ? 20 : guilds.get(other) != null ? 22
                : blocks(other, s.role) ? 23 : guildInvites.get(other) != null ? 24
                : g.members.size() >= GUILD_SIZE ? 12 : -1;
        if (code >= 0) {
            guildResult(s, 376, code);
            return;
        }
        guildInvites.put(other, g);
        Msg r = new Msg();
        r.out.writeByte(1);
        r.out.writeInt(g.id);
        r.out.writeUTF(s.role.name);
        r.out.writeInt(s.objectId);
        r.out.writeUTF(g.name);
        o.send(376, r.buf);
    }

    /** 377 byte yes, int guild id, [int inviter id] → 378 new member to every member, 374 to the new one. */
    private void guildAnswer(Session s, DataInputStream in) throws IOException {
        byte yes = in.readByte();
        int guildId = in.readInt();
        Guild g = guildInvites.remove(s.role);
        if (g == null || g.id != guildId) {
            return;
        }
        if (yes == 0) {
            Session master = online(g.members.get(0));
            if (master != null) {
                Msg r = new Msg();
                r.out.writeByte(0);
                r.out.writeByte(21);
                r.out.writeUTF(s.role.name);
                master.send(376, r.buf);
            }
            return;
        }
        if (guilds.get(s.role) != null || g.members.size() >= GUILD_SIZE) {
            return;
        }
        Msg r = new Msg();
        r.out.writeInt(s.objectId);
        r.out.writeByte(0);
        r.out.writeUTF(s.role.name);
        r.out.writeByte(1);
        toGuild(g, 378, r);
        g.members.add(s.role);
        g.ranks.put(s.role, (byte) 0);
        guilds.put(s.role, g);
        sendGuild(s, g);
    }

    /** 385 → 386 int object id to every member (the one leaving included); the master may not leave. */
    private void guildLeave(Session s) throws IOException {
        Guild g = guilds.get(s.role);
        if (g == null || g.members.get(0) == s.role) {
            return;
        }
        Msg r = new Msg();
        r.out.writeInt(s.objectId);
        toGuild(g, 386, r);
        remove(g, s.role);
    }

    private void remove(Guild g, Role m) {
        g.members.remove(m);
        g.ranks.remove(m);
        guilds.remove(m);
    }

    /** The guild's members on line. */
    private List<Session> members(Guild g) {
        List<Session> list = new ArrayList<>();
        for (Role m : g.members) {
            add(list, online(m));
        }
        return list;
    }

    private void toGuild(Guild g, int id, Msg m) throws IOException {
        for (Session x : members(g)) {
            x.send(id, m.buf);
        }
    }

    private byte rank(Guild g, Role m) {
        return g.ranks.getOrDefault(m, (byte) 0);
    }

    /** Each of the four donated items a level needs; the activity needed is the four together. */
    private static int cost(Guild g) {
        return 2 * g.level;
    }

    /**
     * 379 member id, guild id, byte 0 up / 1 down → 380 (int id, byte new rank) to every member.
     * One may move a member below one's own rank, from rank 2 (长老) up; else 380 -1, 0, code
     * (13 no right, 14 one's rank too low, 15 the lowest already, 16 / 17 elders / vice-masters full).
     */
    private void guildRank(Session s, int id, int guildId, byte down) throws IOException {
        Guild g = guilds.get(s.role);
        Role t = role(id);
        if (g == null || g.id != guildId || t == null || guilds.get(t) != g) {
            return;
        }
        int mine = rank(g, s.role), theirs = rank(g, t), next = theirs + (down == 0 ? 1 : -1);
        int code = mine < 2 || mine <= theirs ? 13 : next >= mine ? 14 : next < 0 ? 15 : -1;
        int have = 0;
        for (Role m : g.members) {
            have += rank(g, m) == next ? 1 : 0;
        }
        if (code < 0 && (next == 2 && have >= ELDERS || next == 3 && have >= VICES)) {
            code = next == 2 ? 16 : 17;
        }
        Msg r = new Msg();
        if (code >= 0) {
            r.out.writeInt(-1);
            r.out.writeByte(0);
            r.out.writeByte(code);
            s.send(380, r.buf);
            return;
        }
        g.ranks.put(t, (byte) next);
        r.out.writeInt(objectId(t));
        r.out.writeByte(next);
        toGuild(g, 380, r);
    }

    /**
     * 383 member id, guild id → 384 int id to every member, the one removed included (from rank 2
     * up, a member of a lower rank); else 384 -1, 13.
     */
    private void guildKick(Session s, int id, int guildId) throws IOException {
        Guild g = guilds.get(s.role);
        Role t = role(id);
        if (g == null || g.id != guildId || t == null || guilds.get(t) != g) {
            return;
        }
        Msg r = new Msg();
        if (rank(g, s.role) < 2 || rank(g, s.role) <= rank(g, t)) {
            r.out.writeInt(-1);
            r.out.writeByte(13);
            s.send(384, r.buf);
            return;
        }
        r.out.writeInt(objectId(t));
        toGuild(g, 384, r);
        remove(g, t);
    }

    /** 387 member id → 388 int id to every member: the master hands over (and becomes 帮众); else 388 -1. */
    private void guildMaster(Session s, int id) throws IOException {
        Guild g = guilds.get(s.role);
        Role t = role(id);
        Msg r = new Msg();
        if (g == null || g.members.get(0) != s.role || t == null || t == s.role || guilds.get(t) != g) {
            r.out.writeInt(-1);
            s.send(388, r.buf);
            return;
        }
        java.util.Collections.swap(g.members, 0, g.members.indexOf(t)); // as BangManager.makeLeader
        g.ranks.put(s.role, (byte) 0);
        g.ranks.put(t, (byte) 4);
        r.out.writeInt(objectId(t));
        toGuild(g, 388, r);
    }

    /**
     * 393 → the master's guild goes up a level for {@link #cost} of each donated item and as much
     * activity: 394 byte 1, then 374 to every member; else 394 0 and a code (11 not the master,
     * 19 the top level, -1 too little).
     */
    private void guildUpgrade(Session s) throws IOException {
        Guild g = guilds.get(s.role);
        if (g == null) {
            return;
        }
        int code = g.members.get(0) != s.role ? 11 : g.level >= GUILD_TOP ? 19
                : g.activity < 4 * cost(g) ? -1 : 0;
        for (int a : g.attrs) {
            code = code == 0 && a < cost(g) ? -1 : code;
        }
        Msg r = new Msg();
        r.out.writeByte(code == 0 ? 1 : 0);
        if (code != 0) {
            r.out.writeByte(code);
            s.send(394, r.buf);
            return;
        }
        for (int i = 0; i < g.attrs.length; i++) {
            g.attrs[i] -= cost(g);
        }
        g.level++;
        s.send(394, r.buf);
        for (Session x : members(g)) {
            sendGuild(x, g);
        }
    }

    /**
     * 390 item, count → the items leave the bag (96), 391 byte 1, and 392 (attribute id, +count)
     * and 374 to every member; the four donatable items are the attribute ids themselves, each item
     * one point of activity. Else 391 0, 18.
     */
    private void guildDonate(Session s, int item, int count) throws IOException {
        Guild g = guilds.get(s.role);
        int k = -1;
        for (int i = 0; i < ATTRS.length; i++) {
            if (ATTRS[i] == item) {
                k = i;
            }
        }
        if (g == null || k < 0 || count <= 0 || !useUp(s, item, count)) {
            guildResult(s, 391, 18);
            return;
        }
        g.attrs[k] += count;
        g.activity += count;
        Msg r = new Msg();
        r.out.writeByte(1);
        s.send(391, r.buf);
        Msg a = new Msg();
        a.out.writeInt(item);
        a.out.writeInt(count);
        toGuild(g, 392, a);
        for (Session x : members(g)) { // and the activity, which only 374 carries
            sendGuild(x, g);
        }
    }

    /** How many of an item the role's bag holds. */
    private int count(Session s, int item) {
        Items.Stock stock = server.part(Items.class).stock(s.role);
        synchronized (stock) {
            int have = 0;
            for (Items.Thing t : stock.bag) {
                have += t != null && t.id == item ? t.count : 0;
            }
            return have;
        }
    }

    /** Takes count of an item out of the role's bag (96 for each cell), or returns false when it has fewer. */
    private boolean useUp(Session s, int item, int count) throws IOException {
        Items.Stock stock = server.part(Items.class).stock(s.role);
        synchronized (stock) {
            if (count(s, item) < count) {
                return false;
            }
            for (int i = 0, left = count; left > 0; i++) {
                Items.Thing t = stock.bag[i];
                if (t != null && t.id == item) {
                    int n = Math.min(left, t.count);
                    t.count -= n;
                    left -= n;
                    if (t.count == 0) {
                        stock.bag[i] = null;
                    }
                    bagSlot(s, stock, i);
                }
            }
            return true;
        }
    }

    // ---- flowers ----------------------------------------------------------------------------

    /**
     * 1300 target id, count: the 情义花 come off the giver's bag (96); both are told by a system
     * line (801 channel 6), and everyone when 99 are given at once; the receiver's count goes out in
     * its stats (307). Else a system line to the giver.
     */
    private void flowers(Session s, int id, int count) throws IOException {
        Role r = role(id);
        Session other = online(r);
        if (count <= 0 || other == null || other == s) {
            system(s, "对方不在线。");
        } else if (!useUp(s, FLOWER, count)) {
            system(s, "您的情义花不足" + count + "朵。");
        } else {
            system(s, "您送给" + r.name + count + "朵情义花。");
            system(other, s.role.name + "送给您" + count + "朵情义花。");
            server.part(Hero.class).flowersReceived(other, count);
            for (Session x : count >= 99 ? inGame() : new ArrayList<Session>()) {
                system(x, s.role.name + "送给" + r.name + count + "朵情义花，情深义重！");
            }
        }
    }

    /** 801 channel 6: a system line. */
    private static void system(Session s, String text) throws IOException {
        Msg r = new Msg();
        r.out.writeByte(6);
        r.out.writeUTF(text);
        r.out.writeByte(-1);
        s.send(801, r.buf);
    }
}
