// A stand-in for the game's server, which can't be had: the auction house, loot rolls, money,
// change password, recharge (always refused), password protection, feedback and the server's own
// pushes (lists, prompts, help, battlefield report, kick).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps, in memory, the auction listings and bids, the loot rolls under way, recharge attempts,
 * password-protection data and the answers to server prompts; the roles' bags and gold are
 * Items.java's. Layouts: README "Protocol notes", "Money, auction, ...".
 */
public final class Market implements Part {
    /** Money a role starts with (Items.Stock starts with it; sellers that are not roles too). */
    static final int START_GOLD = 10000;
    /** The attribute id of 94 that carries the money (README: "Money"). */
    static final short FIELD_GOLD = 30;
    /** Board command of the level ranking, pushed with 870 (README). */
    public static final short BOARD_LEVELS = 1147;
    /** Reply id the 220 yes/no prompts of {@link #ask} carry (README). */
    public static final short PROMPT_REPLY = 1148;
    /** Target id the 881 forms of {@link #form} carry (README). */
    public static final short FORM_REPLY = 1149;
    static final int ROLL_SECONDS = 60;
    static final long AUCTION_MILLIS = 24L * 3600 * 1000;

    private static final Map<StandInServer, Market> BY_SERVER = Collections.synchronizedMap(new HashMap<>());

    /** The market part of a running stand-in, for the pushes a real server makes on its own. */
    public static Market of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    static final class Listing {
        int id;
        Items.Thing goods;
        String seller;
        int start, buyout, price;
        String bidder = "";
        int bidderObject;
        int bids;
        long ends;
        long listed;
    }

    static final class Roll {
        int id;
        Items.Thing goods;
        final Map<String, Integer> choices = new LinkedHashMap<>(); // role → -1 open, 0 pass, 1 need
        String winner;
        int points;
    }

    private final StandInServer server;
    private final Random random = new Random();
    private int nextListing = 1, nextRoll = 1;
    /** Codes of goods made here (split stacks, drops); taken under a bag's lock too, hence atomic. */
    private final AtomicInteger nextCode = new AtomicInteger(900001);
    final Map<Integer, Listing> listings = new LinkedHashMap<>();
    /** Money of the sellers that are not roles (see {@link #sell}); a role's money is in its Items stock. */
    final Map<String, Integer> gold = new HashMap<>();
    /** What each role received: won or bought auctions, goods back from the auction, won rolls. */
    final Map<String, List<Items.Thing>> received = new HashMap<>();
    /** Of those, what did not fit into the role's bag; kept here. */
    final Map<String, List<Items.Thing>> kept = new HashMap<>();
    final Map<Integer, Roll> rolls = new HashMap<>();
    /** Recharge attempts per account: "channel serial price", all refused. */
    final Map<StandInServer.Account, List<String[]>> recharges = new HashMap<>();
    /** Password-protection data per account: the phone, the last five ID entries. */
    final Map<StandInServer.Account, String> phones = new HashMap<>();
    final Map<StandInServer.Account, List<String>> ids = new HashMap<>();
    /** Feedback texts received, "role: text". */
    final List<String> feedback = new ArrayList<>();
    /** Traffic settings per role: {players shown, traffic mode}. */
    final Map<String, int[]> traffic = new HashMap<>();
    /** Answers to 220 prompts and texts of 881 forms, per role, in arrival order. */
    final Map<String, List<String>> answers = new HashMap<>();
    /** Roles that left the battlefield (1253). */
    final List<String> leftBattle = new ArrayList<>();

    Market(StandInServer server) {
        this.server = server;
        BY_SERVER.put(server, this);
    }

    @Override
    public boolean handle(StandInServer.Session s, short id, DataInputStream in) throws IOException {
        switch (id) {
            case 119: search(s, in); return true;
            case 110: list(s, in.readInt(), in.readInt(), in.readInt(), in.readByte()); return true;
            case 112: sendList(s, 113, mine(s, true)); return true;
            case 128: sendList(s, 129, mine(s, false)); return true;
            case 116: bid(s, in.readInt(), in.readInt()); return true;
            case 126: detail(s, in.readInt()); return true;
            case 131: answerRoll(s, in.readInt(), in.readByte()); return true;
            case 162: changePassword(s, in.readUTF(), in.readUTF(), in.readUTF()); return true;
            case 17300: recharge(s, in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readInt()); return true;
            case 17460: rechargeHistory(s); return true;
            case 17420: rechargeChannels(s); return true;
            case 1280: protect(s, in.readUTF(), true); return true;
            case 1290: protect(s, in.readUTF(), false); return true;
            case 35:
                synchronized (this) {
                    feedback.add(name(s) + ": " + in.readUTF());
                }
                return true;
            case 1155: setTraffic(s, 0, in.readByte()); return true;
            case 1156: setTraffic(s, 1, in.readByte()); return true;
            case 1253:
                synchronized (this) {
                    leftBattle.add(name(s));
                }
                return true;
            case 320: navigation(s); return true;
            case 1143: offered(s); return true;
            case BOARD_LEVELS: levels(s); return true;
            case PROMPT_REPLY:
                answer(s, in.readByte() == 1 ? "yes" : "no");
                return true;
            case FORM_REPLY: return formReply(s, in);
            default:
                return false;
        }
    }

    private static String name(StandInServer.Session s) {
        return s.role == null ? "" : s.role.name;
    }

    // ---------------------------------------------------------------- money

    /** The bag part, which keeps every role's bag and money. */
    private Items items() {
        return server.part(Items.class);
    }

    /** A role's money (from its Items stock); sellers that are not roles start with {@link #START_GOLD}. */
    public int gold(String role) {
        StandInServer.Role r = role(role);
        if (r == null) {
            synchronized (this) {
                return gold.computeIfAbsent(role, n -> START_GOLD);
            }
        }
        Items.Stock st = items().stock(r);
        synchronized (st) {
            return st.gold;
        }
    }

    private StandInServer.Role role(String name) {
        synchronized (server) {
            return server.rolesByName.get(name);
        }
    }

    private void addGold(String role, int amount) throws IOException {
        StandInServer.Role r = role(role);
        if (r == null) {
            synchronized (this) {
                gold.put(role, gold(role) + amount);
            }
            return;
        }
        Items.Stock st = items().stock(r);
        synchronized (st) {
            st.gold += amount;
        }
        StandInServer.Session s = session(role);
        if (s != null) {
            syncGold(s, amount);
        }
    }

    private void give(String role, Items.Thing t) throws IOException {
        synchronized (this) {
            received.computeIfAbsent(role, r -> new ArrayList<>()).add(t);
        }
        if (!intoBag(role, t)) {
            synchronized (this) {
                kept.computeIfAbsent(role, r -> new ArrayList<>()).add(t);
            }
        }
    }

    /** Puts goods into a role's bag (96 when on line); false when the bag is full or it is no role. */
    private boolean intoBag(String role, Items.Thing t) throws IOException {
        StandInServer.Role r = role(role);
        if (r == null) {
            return false;
        }
        Items.Stock st = items().stock(r);
        int slot = -1;
        synchronized (st) {
            for (int i = 0; i < st.bag.length && slot < 0; i++) {
                if (st.bag[i] == null) {
                    st.bag[i] = t;
                    slot = i;
                }
            }
        }
        StandInServer.Session s = session(role);
        if (slot >= 0 && s != null) {
            sendSlot(s, slot, t);
        }
        return slot >= 0;
    }

    /** 94: short field, int target (0 = the player), int delta, int value. */
    private void syncGold(StandInServer.Session s, int delta) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(FIELD_GOLD);
        m.out.writeInt(0);
        m.out.writeInt(delta);
        m.out.writeInt(gold(name(s)));
        s.send(94, m.buf);
    }

    private StandInServer.Session session(String role) {
        synchronized (server.sessions) {
            for (StandInServer.Session s : server.sessions) {
                if (s.role != null && s.role.name.equals(role)) {
                    return s;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- goods

    private Items.Thing goods(byte type, int template, String name, byte rarity, int icon, byte level, int value) {
        Items.Thing g = new Items.Thing();
        g.type = type;
        g.id = template;
        g.code = nextCode.getAndIncrement();
        g.name = name;
        g.rarity = rarity;
        g.index = (byte) icon;
        g.requiredLevel = level;
        g.value = (short) value;
        if (type == 1 || type == 2) {
            g.equipType = (byte) (type == 2 ? 2 : -1); // armour: 胸甲
            g.durability = g.maxDurability = 100;
        }
        return g;
    }

    /** The goods of a listing or a roll under way with that id and code (Items' item detail, 90); null if none. */
    synchronized Items.Thing made(int id, int code) {
        for (Listing l : listings.values()) {
            if (l.goods.id == id && l.goods.code == code) {
                return l.goods;
            }
        }
        for (Roll r : rolls.values()) {
            if (r.goods.id == id && r.goods.code == code) {
                return r.goods;
            }
        }
        return null;
    }

    /** 96: byte slot, byte 0 (emptied) or 1 + byte, byte count, item: one bag slot changed. */
    private static void sendSlot(StandInServer.Session s, int slot, Items.Thing g) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(slot);
        if (g == null) {
            m.out.writeByte(0);
        } else {
            m.out.writeByte(1);
            m.out.writeByte(0);
            m.out.writeByte(g.count);
            Items.writeRecord(m.out, g);
        }
        s.send(96, m.buf);
    }

    // ---------------------------------------------------------------- auction

    /** The auctioned item (AuctionManager.readAuctionItem). */
    private static void writeListing(DataOutputStream o, Listing l) throws IOException {
        o.writeInt(l.id);
        o.writeByte(l.goods.type);
        o.writeUTF(l.goods.name);
        o.writeByte(l.goods.rarity);
        o.writeInt(l.goods.index);
        o.writeInt(l.goods.count);
        o.writeInt(l.goods.id);
        o.writeByte(l.goods.requiredLevel);
        o.writeInt(l.start);
        o.writeInt(l.buyout);
        o.writeInt(l.goods.code);
        o.writeInt(l.price);
        o.writeUTF(l.bidder);
        o.writeUTF(l.seller);
        long left = Math.max(0, l.ends - System.currentTimeMillis());
        o.writeUTF(left / 3600000 + "小时" + left / 60000 % 60 + "分");
    }

    /** Ends the listings whose time ran out: the bidder gets the goods, the seller the price. */
    private synchronized void expire() throws IOException {
        long now = System.currentTimeMillis();
        for (Iterator<Listing> it = listings.values().iterator(); it.hasNext();) {
            Listing l = it.next();
            if (l.ends <= now) {
                it.remove();
                settle(l);
            }
        }
    }

    /** The goods go into the buyer's bag (or back to the seller's), else they are kept for the role. */
    private void settle(Listing l) throws IOException {
        give(l.bidder.isEmpty() ? l.seller : l.bidder, l.goods);
        if (!l.bidder.isEmpty()) {
            addGold(l.seller, l.price);
        }
    }

    /** 119 category, colour, keyword, min level, max level, page size, page, sort, order → 120. */
    private void search(StandInServer.Session s, DataInputStream in) throws IOException {
        byte category = in.readByte();
        byte colour = in.readByte();
        String keyword = in.readUTF().trim();
        byte minLevel = in.readByte();
        byte maxLevel = in.readByte();
        int size = Math.max(1, in.readByte());
        int page = in.readInt();
        byte sort = in.readByte();
        byte order = in.readByte();
        if (s.role == null) {
            return;
        }
        expire();
        List<Listing> found = new ArrayList<>();
        synchronized (this) {
            for (Listing l : listings.values()) {
                Items.Thing g = l.goods;
                if ((category < 0 || g.type == category) && (colour < 0 || g.rarity == colour)
                        && (keyword.isEmpty() || g.name.contains(keyword))
                        && (minLevel < 0 || g.requiredLevel >= minLevel)
                        && (maxLevel < 0 || g.requiredLevel <= maxLevel)) {
                    found.add(l);
                }
            }
        }
        Comparator<Listing> by = sort == 1 ? Comparator.comparing((Listing l) -> l.goods.name)
                : sort == 2 ? Comparator.comparingInt((Listing l) -> l.price)
                : Comparator.comparingLong((Listing l) -> l.listed).thenComparingInt(l -> l.id);
        found.sort(order < 0 ? by.reversed() : by);
        int pages = Math.max(1, (found.size() + size - 1) / size);
        int from = Math.max(0, (page - 1) * size);
        List<Listing> rows = found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()));
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(pages);
        m.out.writeByte(rows.size());
        for (Listing l : rows) {
            writeListing(m.out, l);
        }
        s.send(120, m.buf);
    }

    /** 110 start, buyout (-1 none), count, bag slot → 111 the new listing, or an error event. */
    private void list(StandInServer.Session s, int start, int buyout, int count, byte slot) throws IOException {
        if (s.role == null) {
            return;
        }
        String role = s.role.name;
        Listing l;
        Items.Thing left;
        Items.Stock st = items().stock(s.role);
        synchronized (st) {
            Items.Thing[] bag = st.bag;
            Items.Thing g = slot >= 0 && slot < bag.length ? bag[slot] : null;
            int event = count <= 0 ? -820 : g == null ? -830 : g.bound ? -840 : g.usageType == 7 ? -850
                    : count > g.count ? -860 : g.value * count > st.gold ? -870 : 0;
            if (event == 0 && (start < 0 || (buyout > 0 && buyout <= start))) {
                event = -890;
            }
            if (event != 0) {
                StandInServer.sendEvent(s, event);
                return;
            }
            Items.Thing sold = g;
            if (count < g.count) { // part of a stack: the rest stays in the bag
                sold = g.copy();
                sold.count = count;
                sold.code = nextCode.getAndIncrement();
                g.count -= count;
                left = g;
            } else {
                bag[slot] = null;
                left = null;
            }
            st.gold -= g.value * count; // the management fee
            l = new Listing();
            l.goods = sold;
            l.seller = role;
            l.start = start;
            l.buyout = Math.max(0, buyout);
            l.price = start;
            l.listed = System.currentTimeMillis();
            l.ends = l.listed + AUCTION_MILLIS;
        }
        synchronized (this) {
            l.id = nextListing++;
            listings.put(l.id, l);
        }
        sendSlot(s, slot, left);
        syncGold(s, -l.goods.value * count);
        StandInServer.Msg m = new StandInServer.Msg();
        writeListing(m.out, l);
        s.send(111, m.buf);
    }

    private synchronized List<Listing> mine(StandInServer.Session s, boolean selling) throws IOException {
        expire();
        List<Listing> rows = new ArrayList<>();
        for (Listing l : listings.values()) {
            if (selling ? l.seller.equals(name(s)) : l.bidder.equals(name(s))) {
                rows.add(l);
            }
        }
        return rows;
    }

    /** 113 / 129: byte n, n × auctioned item. */
    private void sendList(StandInServer.Session s, int id, List<Listing> rows) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(rows.size());
        for (Listing l : rows) {
            writeListing(m.out, l);
        }
        s.send(id, m.buf);
    }

    /**
     * 116 listing id, price. A bid is held from the bidder's money and the one it outbids gets
     * its money back; a bid at the buyout price ends the auction at once. Replies 117 (id, or -1
     * when the money is short), 118 (id) to the buyer when bought out, error events otherwise.
     */
    private void bid(StandInServer.Session s, int id, int price) throws IOException {
        if (s.role == null) {
            return;
        }
        String role = s.role.name;
        expire();
        int event = 0;
        boolean won = false;
        synchronized (this) {
            Listing l = listings.get(id);
            if (l == null) {
                event = -830;
            } else if (l.seller.equals(role)) {
                event = -880;
            } else if (price < l.start) {
                event = -890;
            } else if (!(l.buyout > 0 && price >= l.buyout)
                    && (price < l.price || (price == l.price && !l.bidder.isEmpty()))) {
                event = -910;
            } else if (price > gold(role) + (role.equals(l.bidder) ? l.price : 0)) {
                event = 1; // not enough money
            } else {
                if (!l.bidder.isEmpty()) {
                    addGold(l.bidder, l.price); // outbid: the earlier bid goes back
                }
                l.price = l.buyout > 0 ? Math.min(price, l.buyout) : price;
                l.bidder = role;
                l.bidderObject = s.objectId;
                l.bids++;
                addGold(role, -l.price);
                if (l.buyout > 0 && l.price >= l.buyout) {
                    listings.remove(id);
                    settle(l);
                    won = true;
                }
            }
        }
        if (event < 0) {
            StandInServer.sendEvent(s, event);
            return;
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(event == 1 ? -1 : id);
        s.send(won ? 118 : 117, m.buf);
    }

    /** 126 listing id → 127: int bids, int end (seconds left), int bidder object id, byte level. */
    private void detail(StandInServer.Session s, int id) throws IOException {
        Listing l;
        synchronized (this) {
            l = listings.get(id);
        }
        if (l == null) {
            StandInServer.sendEvent(s, -830);
            return;
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(l.bids);
        m.out.writeInt((int) Math.max(0, (l.ends - System.currentTimeMillis()) / 1000));
        m.out.writeInt(l.bidderObject);
        m.out.writeByte(l.goods.requiredLevel);
        s.send(127, m.buf);
    }

    /** The listings now up, for tests: "name seller price bidder". */
    public synchronized List<String> listings() {
        List<String> out = new ArrayList<>();
        for (Listing l : listings.values()) {
            out.add(l.goods.name + " " + l.seller + " " + l.price + " " + l.bidder);
        }
        return out;
    }

    /** Names of the goods a role received (won, bought or returned). */
    public synchronized List<String> received(String role) {
        List<String> out = new ArrayList<>();
        for (Items.Thing g : received.getOrDefault(role, new ArrayList<>())) {
            out.add(g.name);
        }
        return out;
    }

    /** Puts one of the market's own goods up for sale, as a role that is not on line would. */
    public synchronized int sell(String seller, String item, byte type, byte rarity, int level, int start, int buyout) {
        Listing l = new Listing();
        l.id = nextListing++;
        l.goods = goods(type, 5000 + l.id, item, rarity, 2, (byte) level, 0);
        l.seller = seller;
        l.start = start;
        l.price = start;
        l.buyout = buyout;
        l.listed = System.currentTimeMillis();
        l.ends = l.listed + AUCTION_MILLIS;
        listings.put(l.id, l);
        return l.id;
    }

    // ---------------------------------------------------------------- loot roll

    /**
     * A drop the given roles roll for (as a team's kill makes one): 130 to each; each answers
     * 131 need or pass; when all have answered, or the time is up, the highest need roll wins and
     * 132 closes the roll for all. Returns the roll id.
     */
    public int roll(String item, byte type, byte rarity, String... roles) throws IOException {
        Roll r = new Roll();
        synchronized (this) {
            r.id = nextRoll++;
            r.goods = goods(type, 6000 + r.id, item, rarity, 1, (byte) 1, 0);
            for (String role : roles) {
                r.choices.put(role, -1);
            }
            rolls.put(r.id, r);
        }
        for (String role : roles) {
            StandInServer.Session s = session(role);
            if (s == null) {
                continue;
            }
            StandInServer.Msg m = new StandInServer.Msg();
            m.out.writeInt(r.id);
            m.out.writeByte(type);
            m.out.writeInt(r.goods.id);
            m.out.writeInt(r.goods.code);
            m.out.writeByte(r.goods.index);
            m.out.writeUTF(item);
            m.out.writeByte(ROLL_SECONDS);
            m.out.writeByte(rarity);
            m.out.writeByte(0);
            s.send(130, m.buf);
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(ROLL_SECONDS * 1000L);
                decide(r);
            } catch (InterruptedException | IOException e) {
                // stand-in closing
            }
        }, "standin-roll");
        t.setDaemon(true);
        t.start();
        return r.id;
    }

    private void answerRoll(StandInServer.Session s, int id, byte choice) throws IOException {
        Roll r;
        synchronized (this) {
            r = rolls.get(id);
            if (r == null || !r.choices.containsKey(name(s)) || r.choices.get(name(s)) != -1) {
                return;
            }
            r.choices.put(name(s), choice == 1 ? 1 : 0);
            if (r.choices.containsValue(-1)) {
                return;
            }
        }
        decide(r);
    }

    /** Rolls 1-100 for every need; the highest takes the item. 132: int roll id to all. */
    private void decide(Roll r) throws IOException {
        synchronized (this) {
            if (rolls.remove(r.id) == null) {
                return;
            }
            for (Map.Entry<String, Integer> e : r.choices.entrySet()) {
                if (e.getValue() == 1) {
                    int points = 1 + random.nextInt(100);
                    if (points > r.points) {
                        r.points = points;
                        r.winner = e.getKey();
                    }
                }
            }
            if (r.winner != null) {
            }
        }
        if (r.winner != null) {
            give(r.winner, r.goods);
        }
        for (String role : r.choices.keySet()) {
            StandInServer.Session s = session(role);
            if (s != null) {
                StandInServer.Msg m = new StandInServer.Msg();
                m.out.writeInt(r.id);
                s.send(132, m.buf);
            }
        }
    }

    /** Who won a decided roll ("" for nobody); null while it is open. */
    public synchronized String rollWinner(int id) {
        if (rolls.containsKey(id)) {
            return null;
        }
        for (Map.Entry<String, List<Items.Thing>> e : received.entrySet()) {
            for (Items.Thing g : e.getValue()) {
                if (g.id == 6000 + id) {
                    return e.getKey();
                }
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- account

    /** 162 old, new, confirm → 163: 1 ok, -1 no user, -2 wrong old, -3 mismatch, -4 bad new. */
    private void changePassword(StandInServer.Session s, String old, String pwd, String confirm) throws IOException {
        int result;
        synchronized (server) {
            StandInServer.Account a = s.account;
            result = a == null ? -1 : !a.password.equals(old) ? -2 : !pwd.equals(confirm) ? -3
                    : !pwd.matches("\\w{2,16}") ? -4 : 1;
            if (result == 1) {
                a.password = pwd;
            }
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(result);
        s.send(163, m.buf);
    }

    /** 1280 phone (11 digits) / 1290 ID (18 chars, the last five kept); no reply. */
    private synchronized void protect(StandInServer.Session s, String text, boolean phone) {
        if (s.account == null) {
            return;
        }
        if (phone) {
            if (text.matches("\\d{11}")) {
                phones.put(s.account, text);
            }
        } else if (text.matches("[0-9Xx]{15}|[0-9]{17}[0-9Xx]")) {
            List<String> list = ids.computeIfAbsent(s.account, a -> new ArrayList<>());
            list.add(text);
            if (list.size() > 5) {
                list.remove(0);
            }
        }
    }

    /** Password-protection data of an account: the phone, then the ID entries kept. */
    public synchronized List<String> protection(String account) {
        StandInServer.Account a = server.accounts.get(account.toLowerCase());
        List<String> out = new ArrayList<>();
        if (phones.containsKey(a)) {
            out.add(phones.get(a));
        }
        out.addAll(ids.getOrDefault(a, new ArrayList<>()));
        return out;
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private synchronized void setTraffic(StandInServer.Session s, int which, byte value) {
        traffic.computeIfAbsent(name(s), r -> new int[] {20, 0})[which] = value;
    }

    /** A role's traffic settings: {players shown, traffic mode}. */
    public synchronized int[] traffic(String role) {
        return traffic.getOrDefault(role, new int[] {20, 0}).clone();
    }

    // ---------------------------------------------------------------- recharge

    /**
     * 17300 type, channel, serial, password, price → 17410 byte 1 + UTF text: the stand-in has no
     * payment service, so every card is refused and nothing is credited; the attempt is kept.
     */
    private void recharge(StandInServer.Session s, String type, String channel, String serial, String pwd,
            int price) throws IOException {
        synchronized (this) {
            if (s.account != null) {
                recharges.computeIfAbsent(s.account, a -> new ArrayList<>())
                        .add(new String[] {channel, serial, String.valueOf(price)});
            }
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(1);
        m.out.writeUTF("充值失败：未能连接支付服务，充值卡未被扣款，请稍后再试。");
        s.send(17410, m.buf);
    }

    /** 17460 → 17470: byte n, n × (UTF text, int amount): the attempts, all unpaid. */
    private void rechargeHistory(StandInServer.Session s) throws IOException {
        List<String[]> list;
        synchronized (this) {
            list = new ArrayList<>(recharges.getOrDefault(s.account, new ArrayList<>()));
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(list.size());
        for (String[] r : list) {
            String serial = r[1].length() > 4 ? r[1].substring(r[1].length() - 4) : r[1];
            m.out.writeUTF(r[0] + "卡 *" + serial + " 未支付");
            m.out.writeInt(Integer.parseInt(r[2]));
        }
        s.send(17470, m.buf);
    }

    /** 17420 → 17430: byte n, n × (UTF payment type key, UTF name). */
    private void rechargeChannels(StandInServer.Session s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(1);
        m.out.writeUTF("yeepay");
        m.out.writeUTF("易宝支付");
        s.send(17430, m.buf);
    }

    /** Recharge attempts of an account, "channel serial price". */
    public synchronized List<String> recharges(String account) {
        List<String> out = new ArrayList<>();
        for (String[] r : recharges.getOrDefault(server.accounts.get(account.toLowerCase()), new ArrayList<>())) {
            out.add(String.join(" ", r));
        }
        return out;
    }

    // ---------------------------------------------------------------- server-driven lists

    /**
     * 940: UTF title, byte n, n × UTF column, UTF update time, short rows, rows × (int id, UTF
     * label, int amount when n > 2), byte action (4 = auto path, else view player, 0 none).
     */
    private void board(StandInServer.Session s, String title, String[] columns, List<Object[]> rows, int action)
            throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeUTF(title);
        m.out.writeByte(columns.length);
        for (String c : columns) {
            m.out.writeUTF(c);
        }
        m.out.writeUTF(action == 4 ? "" : new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date()));
        m.out.writeShort(rows.size());
        for (Object[] r : rows) {
            m.out.writeInt((Integer) r[0]);
            m.out.writeUTF((String) r[1]);
            if (columns.length > 2) {
                m.out.writeInt((Integer) r[2]);
            }
        }
        m.out.writeByte(action);
        s.send(940, m.buf);
    }

    /** 320 → 940 "场景导航": the other players on this map, to walk to (action 4). */
    private void navigation(StandInServer.Session s) throws IOException {
        List<Object[]> rows = new ArrayList<>();
        synchronized (server.sessions) {
            for (StandInServer.Session o : server.sessions) {
                if (o != s && o.role != null && s.role != null && o.role.mapId == s.role.mapId) {
                    rows.add(new Object[] {o.objectId, o.role.name});
                }
            }
        }
        board(s, "场景导航", new String[] {"序号", "目标"}, rows, 4);
    }

    /** 1143 → 940 "可接任务": the quests the role can accept now (World), each walked to its giver (action 4). */
    private void offered(StandInServer.Session s) throws IOException {
        World world = server.part(World.class);
        List<Object[]> rows = new ArrayList<>();
        synchronized (world) {
            for (World.Quest q : world.quests.values()) {
                if (world.state(s.role, q.id) == World.AVAILABLE) {
                    rows.add(new Object[] {q.giver, q.name});
                }
            }
        }
        board(s, "可接任务", new String[] {"任务"}, rows, 4);
    }

    /** {@link #BOARD_LEVELS} → 940 "等级排行": all roles by level, view player (action 1). */
    private void levels(StandInServer.Session s) throws IOException {
        List<StandInServer.Role> roles;
        synchronized (server) {
            roles = new ArrayList<>(server.rolesByName.values());
        }
        roles.sort(Comparator.comparingInt((StandInServer.Role r) -> -r.level).thenComparingInt(r -> r.id));
        List<Object[]> rows = new ArrayList<>();
        for (StandInServer.Role r : roles) {
            rows.add(new Object[] {r.id, r.name, r.level});
        }
        board(s, "等级排行", new String[] {"名次", "角色", "等级"}, rows, 1);
    }

    /** 870 short command: the client opens the list that command asks for (e.g. {@link #BOARD_LEVELS}). */
    public void pushBoard(String role, short command) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(command);
        send(role, 870, m);
    }

    // ---------------------------------------------------------------- prompts and pushes

    private void send(String role, int id, StandInServer.Msg m) throws IOException {
        StandInServer.Session s = session(role);
        if (s != null) {
            s.send(id, m.buf);
        }
    }

    /** 220: UTF text, short reply id, byte popup type; the client answers reply id + byte 1 yes / 0 no. */
    public void ask(String role, String text) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeUTF(text);
        m.out.writeShort(PROMPT_REPLY);
        m.out.writeByte(1);
        send(role, 220, m);
    }

    /**
     * 881: short target id, UTF title, UTF field label, UTF recipient, int type; the client sends
     * the target id with int type, UTF recipient, UTF text (taken here as an answer).
     */
    public void form(String role, String title, String label) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(FORM_REPLY);
        m.out.writeUTF(title);
        m.out.writeUTF(label);
        m.out.writeUTF("GM");
        m.out.writeInt(1);
        send(role, 881, m);
    }

    boolean formReply(StandInServer.Session s, DataInputStream in) throws IOException {
        in.readInt();
        String to = in.readUTF();
        answer(s, to + ": " + in.readUTF());
        return true;
    }

    private synchronized void answer(StandInServer.Session s, String text) {
        answers.computeIfAbsent(name(s), r -> new ArrayList<>()).add(text);
    }

    /** The answers a role gave to prompts and forms, in order. */
    public synchronized List<String> answers(String role) {
        return new ArrayList<>(answers.getOrDefault(role, new ArrayList<>()));
    }

    /** 430: UTF title, UTF text: the help window with the server's text. */
    public void help(String role, String title, String text) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeUTF(title);
        m.out.writeUTF(text);
        send(role, 430, m);
    }

    /**
     * 1250 the battlefield's units and 1251 the score, to each role of the two sides: byte n, n ×
     * (int index, UTF name, byte 0 the receiver's side / 1 the other, int kills, assists, deaths,
     * raids, damage, healing, 灵誉), the fields BattleReportScreen labels, from what Hero keeps of
     * each role (no assists, raids or healing happen here); then int, int: the kills of the
     * receiver's side and of the other.
     */
    public void battleReport(List<String> side, List<String> other) throws IOException {
        Hero hero = server.part(Hero.class);
        List<String> all = new ArrayList<>(side);
        all.addAll(other);
        for (String to : all) {
            boolean first = side.contains(to);
            StandInServer.Msg units = new StandInServer.Msg();
            units.out.writeByte(all.size());
            int[] score = new int[2];
            for (int i = 0; i < all.size(); i++) {
                Hero.State s = hero.state(all.get(i));
                boolean own = side.contains(all.get(i)) == first;
                units.out.writeInt(i);
                units.out.writeUTF(all.get(i));
                units.out.writeByte(own ? 0 : 1);
                for (int v : new int[] {s.kills, 0, s.deaths, 0, s.damage, 0, s.renown}) {
                    units.out.writeInt(v);
                }
                score[own ? 0 : 1] += s.kills;
            }
            StandInServer.Msg m = new StandInServer.Msg();
            m.out.writeInt(score[0]);
            m.out.writeInt(score[1]);
            send(to, 1250, units); // it resets the score display
            send(to, 1251, m);
        }
    }

    /** The roles that left the battlefield report (1253). */
    public synchronized List<String> leftBattle() {
        return new ArrayList<>(leftBattle);
    }

    /** 400: the server drops the role; the client returns to the title menu. */
    public void kick(String role) throws IOException {
        send(role, 400, new StandInServer.Msg());
    }
}
