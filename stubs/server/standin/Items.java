// A stand-in for the game's server, which can't be had: each role's bag, worn equipment, storage and
// money, kept in memory, and the jobs on them (bag, equipment, repair, NPC shop, mall, storage).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Message layouts: README 'Protocol notes', "Item list" and "Items: bag, equipment, shop, mall,
 * storage". Every reply is computed from the role's {@link Stock}.
 */
public final class Items implements Part {
    static final int BAG_SIZE = 32;
    static final int STORAGE_SIZE = 16;
    static final int STORAGE_STEP = 8;
    static final int STORAGE_MAX = 48;
    static final int EXPAND_COST = 500;
    /** Money sync fields of message 94 (README): gold (as Market's), yuanbao. */
    static final short FIELD_GOLD = Market.FIELD_GOLD;
    static final short FIELD_YUANBAO = 101;

    /** One item: a template, or an instance in a bag, worn slot or storage. */
    static final class Thing implements Cloneable {
        byte type; // 0 normal, 1 weapon, 2 armour
        int id;
        int code;
        String name;
        byte index;
        boolean bound;
        short value; // sell price, per piece
        short itemCode;
        byte useCount; // > 0: can be used
        byte usageType; // 5: usable with cooldown (stacks)
        boolean tradable = true;
        short cooldown;
        byte rarity;
        byte requiredLevel;
        byte subType;
        byte profession = 4;
        String description = "";
        short setId = -1;
        byte stackLimit = 1;
        byte tier;
        int count = 1;
        // equipment
        byte equipType = -1;
        int armor;
        byte attr;
        short minDamage, maxDamage, minMagic, maxMagic;
        short durability, maxDurability;
        /** Holes, gems, stars and quality (Forge); null until the piece is first enhanced. */
        Forge.Detail detail;

        boolean isEquipment() {
            return type == 1 || type == 2;
        }

        /** Item.isSpecial: horse gear, worn by a horse in gear slot equipType - 11 (Hero.java). */
        boolean isHorseGear() {
            return type == 2 && equipType > 10;
        }

        /** Item.getEquipPos: the worn slot of a piece of equipment. */
        int equipPos() {
            if (type == 1) {
                return 7;
            }
            switch (equipType) {
                case 3: return 0;
                case 1: return 1;
                case 10: return 2;
                case 2: return 3;
                case 8: return 4;
                case 6: return 5;
                case 7: return 6;
                case 0: return 8;
                case 4: return 9;
                case 5: return 10;
                case 9: return 11;
                default: return 0;
            }
        }

        /** Item.getKind: the icon sheet the client draws the item from (GameResources slots). */
        byte iconKind() {
            if (usageType == 5) {
                return 2;
            }
            return (byte) (type == 0 ? 3 : type == 1 ? 4 : 2);
        }

        Thing copy() {
            try {
                return (Thing) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Templates by id. */
    static final Map<Integer, Thing> CATALOGUE = new java.util.LinkedHashMap<>();
    static final int POTION = 1001, SCROLL = 1002, GEM = 1501, SWORD = 2001, ROBE = 3001, CAP = 3002;
    /** Items the client counts or the server takes (Hero.java, BangManager), and horse gear. */
    static final int CHARTER = 558, FODDER = 1650, FOSTER = 1670, REVIVE = 1693, TALENT_LOCK = 1696,
            TALENT_RESET = 1698, SKILL_RESET = 1700, ATTR_RESET = 1702, SADDLE = 4001, HORSESHOE = 4002;
    /** Gem synthesis (GemSynthScreen): 5 gems of a level and one stone (item 3220) make one of the next. */
    static final int GEM_LEVELS = 7, GEM_STONE = 3220, GEMS_NEEDED = 5, STONE_PRICE = 6;
    /** Yuanbao per missing gem when levels 4-7 are topped up (GemSynthScreen reads costs[level - 3]). */
    static final short[] GEM_COSTS = {10, 20, 40, 80};

    static {
        Thing t = item(POTION, 0, "金创药", 1, 5);
        t.usageType = 5;
        t.cooldown = 10;
        t.useCount = 1;
        t.stackLimit = 20;
        t.description = "恢复50点生命。";
        t = item(SCROLL, 0, "回城符", 2, 10);
        t.useCount = 1;
        t.stackLimit = 20;
        t.description = "回到城里。";
        String[] levels = {"一级", "二级", "三级", "四级", "五级", "六级", "七级"};
        for (int i = 0; i < GEM_LEVELS; i++) { // a recipe's gems: consecutive ids, one per level
            t = item(GEM + i, 0, levels[i] + "红宝石", 3, 100 << i);
            t.rarity = (byte) Math.min(4, 1 + i / 2);
            t.stackLimit = 10;
            t.usageType = 5; // stackable: the inlay picker lists only these
            t.description = "可镶嵌在装备上。";
        }
        t = item(GEM_STONE, 0, "宝石合成符", 4, 10);
        t.stackLimit = 20;
        t.description = "合成宝石时用。";
        t = item(SWORD, 1, "青铜剑", 0, 50);
        t.attr = 0;
        t.minDamage = 5;
        t.maxDamage = 9;
        t.durability = t.maxDurability = 50;
        t.description = "普通的青铜剑。";
        t = item(ROBE, 2, "布衣", 1, 40);
        t.equipType = 2; // ItemInfoPanel's body parts: 1 头盔, 2 胸甲, ... 8 项链
        t.armor = 10;
        t.durability = t.maxDurability = 50;
        t = item(CAP, 2, "皮帽", 2, 30);
        t.equipType = 1;
        t.armor = 4;
        t.durability = t.maxDurability = 40;
        Object[][] goods = {
            {CHARTER, "帮派创建符", "创建帮派时用。"},
            {FODDER, "坐骑口粮", "喂食坐骑，饱食度加30。"},
            {FOSTER, "寄养符", "寄养坐骑一小时。"},
            {REVIVE, "九转还魂丹", "死后原地复活，生命全满。"},
            {TALENT_LOCK, "凝心散", "锁定坐骑的一个感悟技能。"},
            {TALENT_RESET, "天命丸", "重置坐骑未锁定的感悟技能。"},
            {SKILL_RESET, "清露洗髓散", "重置人物技能。"},
            {ATTR_RESET, "无极乾坤散", "重置人物属性点。"},
        };
        for (Object[] g : goods) {
            t = item((Integer) g[0], 0, (String) g[1], 5, 5);
            t.stackLimit = 20;
            t.description = (String) g[2];
        }
        String[] gear = {"马鞍", "马蹄铁"};
        for (int i = 0; i < gear.length; i++) {
            t = item(SADDLE + i, 2, gear[i], 6 + i, 20);
            t.equipType = (byte) (14 - i); // ItemInfoPanel's body parts: 14 鞍具, 13 脚掌
            t.armor = 5;
            t.durability = t.maxDurability = 60;
            t.description = "坐骑装备，坐骑各项属性加5。";
        }
    }

    static Thing item(int id, int type, String name, int index, int value) {
        Thing t = new Thing();
        t.id = id;
        t.type = (byte) type;
        t.name = name;
        t.index = (byte) index;
        t.value = (short) value;
        t.itemCode = (short) id;
        CATALOGUE.put(id, t);
        return t;
    }

    /** Goods of a shop or mall package: template id and unit price. */
    static final class Offer {
        final int itemId, price;

        Offer(int itemId, int price) {
            this.itemId = itemId;
            this.price = price;
        }
    }

    /** NPC shops (money) by id; ids an NPC's shop entry lists. */
    static final Map<Integer, String> SHOP_NAMES = new java.util.LinkedHashMap<>();
    static final Map<Integer, Offer[]> SHOPS = new java.util.HashMap<>();
    /** Mall packages (yuanbao) by id. */
    static final Map<Integer, String> MALL_NAMES = new java.util.LinkedHashMap<>();
    static final Map<Integer, Offer[]> MALL = new java.util.HashMap<>();

    static {
        SHOP_NAMES.put(1, "杂货铺");
        SHOPS.put(1, new Offer[] {new Offer(POTION, 10), new Offer(SCROLL, 20), new Offer(GEM, 300)});
        SHOP_NAMES.put(2, "铁匠铺");
        SHOPS.put(2, new Offer[] {new Offer(SWORD, 100), new Offer(ROBE, 80), new Offer(CAP, 60)});
        MALL_NAMES.put(9001, "热卖");
        MALL.put(9001, new Offer[] {new Offer(SCROLL, 2), new Offer(GEM, 20)});
        MALL_NAMES.put(9002, "药品");
        MALL.put(9002, new Offer[] {new Offer(POTION, 1)});
        MALL_NAMES.put(9003, "道具");
        MALL.put(9003, new Offer[] {new Offer(SKILL_RESET, 10), new Offer(ATTR_RESET, 10), new Offer(REVIVE, 10),
            new Offer(CHARTER, 50)});
        MALL_NAMES.put(9004, "坐骑");
        MALL.put(9004, new Offer[] {new Offer(FODDER, 1), new Offer(FOSTER, 2), new Offer(TALENT_LOCK, 5),
            new Offer(TALENT_RESET, 5), new Offer(SADDLE, 20), new Offer(HORSESHOE, 20)});
    }

    /** One role's possessions. */
    static final class Stock {
        final Thing[] bag = new Thing[BAG_SIZE];
        final Thing[] worn = new Thing[12];
        Thing[] storage = new Thing[STORAGE_SIZE];
        int gold = Market.START_GOLD;
        int yuanbao = 1000;
    }

    private final StandInServer server;
    private final Map<StandInServer.Role, Stock> stocks = new IdentityHashMap<>();
    private int nextCode = 70001;

    Items(StandInServer server) {
        this.server = server;
    }

    /** The items part of a running stand-in, for what a real server does on its own. */
    public static Items of(StandInServer server) {
        return server.part(Items.class);
    }

    /** What an NPC's storage service does: 882 opens the storage screen of the role's client. */
    public void openStorage(String role) throws IOException {
        synchronized (server.sessions) {
            for (StandInServer.Session session : server.sessions) {
                if (session.role != null && session.role.name.equals(role)) {
                    session.send(882, new StandInServer.Msg().buf);
                }
            }
        }
    }

    /** Puts items into a role's bag, as loot or a quest reward would (96 when on line). */
    public void give(String role, int itemId, int count) throws IOException {
        StandInServer.Role r;
        synchronized (server) {
            r = server.rolesByName.get(role);
        }
        Stock s = stock(r);
        StandInServer.Session on = null;
        synchronized (server.sessions) {
            for (StandInServer.Session session : server.sessions) {
                if (session.role == r) {
                    on = session;
                }
            }
        }
        synchronized (s) {
            add(on, s.bag, itemId, count, false);
        }
    }

    /** The names in a role's storage, by cell ("" for an empty one). */
    public java.util.List<String> storage(String role) {
        StandInServer.Role r;
        synchronized (server) {
            r = server.rolesByName.get(role);
        }
        Stock s = stock(r);
        java.util.List<String> names = new java.util.ArrayList<>();
        synchronized (s) {
            for (Thing t : s.storage) {
                names.add(t == null ? "" : t.name);
            }
        }
        return names;
    }

    /**
     * The role's stock; a new role starts with a sword, potions, a gem, horse fodder, foster charms
     * and an attribute reset in the bag, a robe worn.
     */
    synchronized Stock stock(StandInServer.Role role) {
        Stock s = stocks.get(role);
        if (s == null) {
            s = new Stock();
            s.bag[0] = make(SWORD, 1);
            s.bag[1] = make(POTION, 5);
            s.bag[2] = make(GEM, 1);
            s.bag[3] = make(FODDER, 3);
            s.bag[4] = make(FOSTER, 2);
            s.bag[5] = make(ATTR_RESET, 1);
            Thing robe = make(ROBE, 1);
            robe.durability = 20; // worn down: something to repair
            s.worn[robe.equipPos()] = robe;
            stocks.put(role, s);
        }
        return s;
    }

    private synchronized Thing make(int id, int count) {
        Thing t = CATALOGUE.get(id).copy();
        t.code = nextCode++;
        t.count = count;
        return t;
    }

    /** After 305: what the role wears (650), its bag (600), gold and yuanbao (94). */
    @Override
    public void entered(StandInServer.Session session) throws IOException {
        Stock s = stock(session.role);
        synchronized (s) {
            sendWorn(session, s);
            sendBag(session, s);
            sendMoney(session, s);
        }
    }

    @Override
    public boolean handle(StandInServer.Session session, short id, DataInputStream in) throws IOException {
        switch (id) {
            case 88: case 93: case 97: case 98: case 99: case 106: case 108: case 90:
            case 104: case 700: case 707: case 711: case 715: case 1170:
            case 142: case 144: case 145: case 147: case 210: case 211: case 1380: case 1400:
                break;
            default:
                return false;
        }
        if (session.role == null) {
            return true;
        }
        Stock s = stock(session.role);
        if (id == 90) { // not under the stock's lock: Market.made takes Market's, under which Market takes stocks'
            detail(session, s, in.readByte(), in.readInt(), in.readInt());
            return true;
        }
        synchronized (s) {
            switch (id) {
                case 88: // the bag is opened: worn items, then the bag
                    sendWorn(session, s);
                    sendBag(session, s);
                    sendMoney(session, s);
                    return true;
                case 93: use(session, s, in.readByte()); return true;
                case 97: drop(session, s, in.readByte()); return true;
                case 108: move(session, s.bag, in.readByte(), in.readByte(), session, 96); return true;
                case 106: sort(s.bag); sendBag(session, s); return true;
                case 98: equip(session, s, in.readByte()); return true;
                case 99: unequip(session, s, in.readByte()); return true;
                case 104: repair(session, s, in.readByte()); return true;
                case 700: shopList(session, in); return true;
                case 707: shopGoods(session, in.readInt()); return true;
                case 711: buy(session, s, in.readInt(), in.readInt(), in.readInt()); return true;
                case 715: sell(session, s, in.readByte(), in.readByte()); return true;
                case 1170: mall(session); return true;
                case 142: sendStorage(session, s); return true;
                case 144: deposit(session, s, in.readByte()); return true;
                case 145: withdraw(session, s, in.readByte()); return true;
                case 210: move(session, s.storage, in.readByte(), in.readByte(), session, 146); return true;
                case 211: sortStorage(session, s); return true;
                case 147: expand(session, s); return true;
                case 1380: gemRecipes(session); return true;
                case 1400: synthesise(session, s, in.readInt()); return true;
                default: return true;
            }
        }
    }

    // ---- bag and equipment ----

    private void use(StandInServer.Session session, Stock s, int slot) throws IOException {
        Thing t = at(s.bag, slot);
        if (t == null || t.useCount <= 0) {
            StandInServer.sendEvent(session, -100); // 物品不可使用
            return;
        }
        t.count--;
        if (t.count <= 0) {
            s.bag[slot] = null;
        }
        sendSlot(session, 96, s.bag, slot);
    }

    private void drop(StandInServer.Session session, Stock s, int slot) throws IOException {
        if (at(s.bag, slot) != null) {
            s.bag[slot] = null;
            sendSlot(session, 96, s.bag, slot);
        }
    }

    /** 108 / 210: swaps two cells of the bag or storage; a bag move is confirmed with 109. */
    private void move(StandInServer.Session session, Thing[] cells, int from, int to,
            StandInServer.Session out, int slotMsg) throws IOException {
        if (from < 0 || to < 0 || from >= cells.length || to >= cells.length || cells[from] == null) {
            return;
        }
        Thing a = cells[from];
        Thing b = cells[to];
        if (b != null && b.id == a.id && b.stackLimit > 1 && b.count < b.stackLimit) {
            int n = Math.min(a.count, b.stackLimit - b.count); // onto a stack of the same item
            b.count += n;
            a.count -= n;
            cells[from] = a.count > 0 ? a : null;
        } else {
            cells[from] = b;
            cells[to] = a;
        }
        clearSlot(out, slotMsg, from); // the client refills a cell's item in place: empty it first
        clearSlot(out, slotMsg, to);
        sendSlot(out, slotMsg, cells, from);
        sendSlot(out, slotMsg, cells, to);
        if (slotMsg == 96) {
            StandInServer.Msg r = new StandInServer.Msg();
            r.out.writeByte(from);
            r.out.writeByte(to);
            session.send(109, r.buf);
        }
    }

    /** Merges stacks of one item and packs the cells to the front, ordered by type and id. */
    private static void sort(Thing[] cells) {
        java.util.List<Thing> list = new java.util.ArrayList<>();
        for (Thing t : cells) {
            if (t == null) {
                continue;
            }
            for (Thing o : list) {
                if (o.id == t.id && o.stackLimit > 1 && o.count < o.stackLimit) {
                    int n = Math.min(t.count, o.stackLimit - o.count);
                    o.count += n;
                    t.count -= n;
                }
            }
            if (t.count > 0) {
                list.add(t);
            }
        }
        list.sort((x, y) -> x.type != y.type ? x.type - y.type : x.id - y.id);
        java.util.Arrays.fill(cells, null);
        for (int i = 0; i < list.size(); i++) {
            cells[i] = list.get(i);
        }
    }

    /** 211: the storage sorted; 146 for each cell that changed (StorageScreen redraws from 146, not 143). */
    private void sortStorage(StandInServer.Session session, Stock s) throws IOException {
        Thing[] was = s.storage.clone();
        int[] counts = new int[was.length];
        for (int i = 0; i < was.length; i++) {
            counts[i] = was[i] == null ? 0 : was[i].count;
        }
        sort(s.storage);
        for (int i = 0; i < was.length; i++) {
            Thing t = s.storage[i];
            if (t != was[i] || t != null && t.count != counts[i]) {
                clearSlot(session, 146, i); // the client refills a cell's item in place: empty it first
                sendSlot(session, 146, s.storage, i);
            }
        }
    }

    private void equip(StandInServer.Session session, Stock s, int slot) throws IOException {
        Thing t = at(s.bag, slot);
        if (t == null || !t.isEquipment() || t.isHorseGear()) {
            StandInServer.sendEvent(session, -100);
            return;
        }
        if (t.profession != 4 && t.profession != session.role.profession) {
            StandInServer.sendEvent(session, -430);
            return;
        }
        if (t.requiredLevel > session.role.level) {
            StandInServer.sendEvent(session, -420);
            return;
        }
        if (t.durability <= 0) {
            StandInServer.sendEvent(session, -434);
            return;
        }
        int pos = t.equipPos();
        s.bag[slot] = s.worn[pos]; // what was worn there goes to the freed cell
        s.worn[pos] = t;
        sendWorn(session, s);
        clearSlot(session, 96, slot);
        sendSlot(session, 96, s.bag, slot);
    }

    private void unequip(StandInServer.Session session, Stock s, int pos) throws IOException {
        Thing t = at(s.worn, pos);
        if (t == null) {
            return;
        }
        int free = free(s.bag);
        if (free < 0) {
            StandInServer.sendEvent(session, -320); // 包格不足
            return;
        }
        s.worn[pos] = null;
        s.bag[free] = t;
        sendWorn(session, s);
        sendSlot(session, 96, s.bag, free);
    }

    /**
     * 90 type, id, code → 91: the instance with that code (the role's, or goods Market made), or
     * the template when code is -1.
     */
    private void detail(StandInServer.Session session, Stock s, byte type, int id, int code) throws IOException {
        Thing t = null;
        synchronized (s) {
            for (Thing[] cells : new Thing[][] {s.bag, s.worn, s.storage}) {
                for (Thing c : cells) {
                    if (c != null && c.code == code && c.id == id) {
                        t = c;
                    }
                }
            }
        }
        if (t == null) {
            t = Market.of(server).made(id, code);
        }
        if (t == null) {
            t = CATALOGUE.get(id);
        }
        if (t == null) {
            return;
        }
        StandInServer.Msg r = new StandInServer.Msg();
        DataOutputStream o = r.out;
        o.writeByte(t.type);
        o.writeInt(t.id);
        o.writeInt(code);
        o.writeUTF(t.name);
        if (t.type == 0) {
            o.writeUTF(t.description);
            o.writeByte(t.usageType);
            o.writeByte(t.index);
            o.writeByte(t.rarity);
            o.writeByte((t.bound ? 1 : 0) | (t.tradable ? 2 : 0));
            o.writeShort(t.value);
        } else {
            o.writeByte(t.index);
            o.writeByte(t.tradable ? 1 : 0);
            o.writeByte(t.requiredLevel);
            o.writeByte(t.rarity);
            o.writeByte(t.profession);
            o.writeByte(t.subType);
            o.writeByte(t.bound ? 1 : 0);
            o.writeShort(t.value);
            writeDetails(o, t);
        }
        session.send(91, r.buf);
    }

    /** 104 target (0 worn, 1 bag, 2 both) → 103 for each mended piece, then 105 fee (negative: too poor). */
    private void repair(StandInServer.Session session, Stock s, int target) throws IOException {
        int fee = 0;
        for (int k = 0; k < 2; k++) {
            if (target != 2 && target != k) {
                continue;
            }
            for (Thing t : k == 0 ? s.worn : s.bag) {
                if (t != null && t.isEquipment()) {
                    fee += t.maxDurability - t.durability;
                }
            }
        }
        if (fee == 0) {
            StandInServer.sendEvent(session, -435); // nothing to repair
            return;
        }
        StandInServer.Msg r = new StandInServer.Msg();
        if (fee > s.gold) {
            r.out.writeShort(-fee);
            session.send(105, r.buf);
            return;
        }
        s.gold -= fee;
        for (int k = 0; k < 2; k++) {
            if (target != 2 && target != k) {
                continue;
            }
            Thing[] cells = k == 0 ? s.worn : s.bag;
            for (int i = 0; i < cells.length; i++) {
                Thing t = cells[i];
                if (t != null && t.isEquipment() && t.durability < t.maxDurability) {
                    t.durability = t.maxDurability;
                    StandInServer.Msg d = new StandInServer.Msg();
                    d.out.writeByte(k);
                    d.out.writeByte(i);
                    d.out.writeShort(t.durability);
                    session.send(103, d.buf);
                }
            }
        }
        sendMoney(session, s);
        r.out.writeShort(fee);
        session.send(105, r.buf);
    }

    // ---- NPC shop and mall ----

    /** 700 byte n, n × int shop id → 705 byte n, n × (int id, UTF name) for the shops that exist. */
    private void shopList(StandInServer.Session session, DataInputStream in) throws IOException {
        int n = in.readByte();
        java.util.List<Integer> known = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            int id = in.readInt();
            if (SHOPS.containsKey(id)) {
                known.add(id);
            }
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(known.size());
        for (int id : known) {
            r.out.writeInt(id);
            r.out.writeUTF(SHOP_NAMES.get(id));
        }
        session.send(705, r.buf);
    }

    /** 707 shop id → 709 int shop id, goods (as ItemShop.readItems). */
    private void shopGoods(StandInServer.Session session, int shopId) throws IOException {
        Offer[] goods = SHOPS.get(shopId);
        if (goods == null) {
            return;
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(shopId);
        writeGoods(r.out, goods, false);
        session.send(709, r.buf);
    }

    /** 1170 → 1171 byte n, n × (int package id, UTF name, byte 0, goods priced in yuanbao). */
    private void mall(StandInServer.Session session) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(MALL.size());
        for (Map.Entry<Integer, String> e : MALL_NAMES.entrySet()) {
            r.out.writeInt(e.getKey());
            r.out.writeUTF(e.getValue());
            r.out.writeByte(0);
            writeGoods(r.out, MALL.get(e.getKey()), true);
        }
        session.send(1171, r.buf);
    }

    /** byte 1, byte n, n × (byte type, int id, UTF name, byte icon sheet, byte icon, byte rarity, byte mask, price). */
    private static void writeGoods(DataOutputStream o, Offer[] goods, boolean yuanbao) throws IOException {
        o.writeByte(1);
        o.writeByte(goods.length);
        for (Offer g : goods) {
            Thing t = CATALOGUE.get(g.itemId);
            o.writeByte(t.type);
            o.writeInt(t.id);
            o.writeUTF(t.name);
            o.writeByte(t.iconKind());
            o.writeByte(t.index);
            o.writeByte(t.rarity);
            if (yuanbao) {
                o.writeByte(2);
                o.writeShort(g.price);
            } else {
                o.writeByte(1);
                o.writeInt(g.price);
            }
        }
    }

    /** 711 shop or package id, index, quantity → the goods into the bag (96), money (94), 714 / 717. */
    private void buy(StandInServer.Session session, Stock s, int shopId, int index, int qty) throws IOException {
        boolean mall = MALL.containsKey(shopId);
        Offer[] goods = mall ? MALL.get(shopId) : SHOPS.get(shopId);
        int reply = mall ? 717 : 714;
        StandInServer.Msg r = new StandInServer.Msg();
        if (goods == null || index < 0 || index >= goods.length || qty <= 0 || qty > 99) {
            r.out.writeByte(mall ? -1 : 0);
            session.send(reply, r.buf);
            return;
        }
        int cost = goods[index].price * qty;
        if (cost > (mall ? s.yuanbao : s.gold)) {
            r.out.writeByte(mall ? 3 : 0);
            session.send(reply, r.buf);
            return;
        }
        if (!add(session, s.bag, goods[index].itemId, qty, true)) {
            StandInServer.sendEvent(session, -320); // 包格不足
            r.out.writeByte(mall ? -1 : 0);
            session.send(reply, r.buf);
            return;
        }
        add(session, s.bag, goods[index].itemId, qty, false);
        if (mall) {
            s.yuanbao -= cost;
        } else {
            s.gold -= cost;
        }
        sendMoney(session, s);
        r.out.writeByte(1);
        session.send(reply, r.buf);
    }

    /** Puts qty of an item into the cells, onto stacks first; with dryRun only tells whether it fits. */
    boolean add(StandInServer.Session session, Thing[] cells, int itemId, int qty, boolean dryRun)
            throws IOException {
        Thing tpl = CATALOGUE.get(itemId);
        int left = qty;
        for (int i = 0; i < cells.length && left > 0; i++) {
            Thing t = cells[i];
            if (t != null && t.id == itemId && t.stackLimit > 1 && t.count < t.stackLimit) {
                int n = Math.min(left, t.stackLimit - t.count);
                left -= n;
                if (!dryRun) {
                    t.count += n;
                    if (session != null) {
                        sendSlot(session, 96, cells, i);
                    }
                }
            }
        }
        for (int i = 0; i < cells.length && left > 0; i++) {
            if (cells[i] == null) {
                int n = Math.min(left, tpl.stackLimit);
                left -= n;
                if (!dryRun) {
                    cells[i] = make(itemId, n);
                    if (session != null) {
                        sendSlot(session, 96, cells, i);
                    }
                }
            }
        }
        return left == 0;
    }

    /** 715 bag slot, quantity → 716 1, or 0 + reason (0 too few, 1 not for sale). */
    private void sell(StandInServer.Session session, Stock s, int slot, int qty) throws IOException {
        Thing t = at(s.bag, slot);
        StandInServer.Msg r = new StandInServer.Msg();
        if (t == null || qty <= 0 || qty > t.count) {
            r.out.writeByte(0);
            r.out.writeByte(0);
        } else if (!t.tradable) {
            r.out.writeByte(0);
            r.out.writeByte(1);
        } else {
            t.count -= qty;
            if (t.count == 0) {
                s.bag[slot] = null;
            }
            s.gold += t.value * qty;
            sendSlot(session, 96, s.bag, slot);
            sendMoney(session, s);
            r.out.writeByte(1);
        }
        session.send(716, r.buf);
    }

    // ---- gem synthesis ----

    /** 1380 → 1390 byte n, n × (short first gem id, UTF name, UTF text, UTF "", byte levels, short icon), short n, n × short cost. */
    private void gemRecipes(StandInServer.Session session) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(1);
        r.out.writeShort(GEM);
        r.out.writeUTF("红宝石");
        r.out.writeUTF("力量");
        r.out.writeUTF("");
        r.out.writeByte(GEM_LEVELS);
        r.out.writeShort(CATALOGUE.get(GEM).index);
        r.out.writeShort(GEM_COSTS.length);
        for (short c : GEM_COSTS) {
            r.out.writeShort(c);
        }
        session.send(1390, r.buf);
    }

    /**
     * 1400 int gem id → 5 gems of the level below and a stone become one gem (96s), then 1401 byte 1
     * (0: too few, nothing taken). From level 4 up, missing gems and the stone are bought with
     * yuanbao at the prices the screen shows.
     */
    private void synthesise(StandInServer.Session session, Stock s, int target) throws IOException {
        int level = target - GEM; // 1..6: the row of the level made
        StandInServer.Msg r = new StandInServer.Msg();
        if (level < 1 || level >= GEM_LEVELS) {
            r.out.writeByte(0);
            session.send(1401, r.buf);
            return;
        }
        int have = Math.min(GEMS_NEEDED, count(s.bag, target - 1));
        boolean stone = count(s.bag, GEM_STONE) > 0;
        int price = 0;
        if (have < GEMS_NEEDED || !stone) {
            price = level > 2 ? GEM_COSTS[level - 3] * (GEMS_NEEDED - have) + (stone ? 0 : STONE_PRICE) : -1;
        }
        if (price < 0 || price > s.yuanbao || !add(session, s.bag, target, 1, true)) {
            r.out.writeByte(0);
            session.send(1401, r.buf);
            return;
        }
        take(session, s.bag, target - 1, have);
        if (stone) {
            take(session, s.bag, GEM_STONE, 1);
        }
        s.yuanbao -= price;
        add(session, s.bag, target, 1, false);
        if (price > 0) {
            sendMoney(session, s);
        }
        r.out.writeByte(1);
        session.send(1401, r.buf);
    }

    static int count(Thing[] cells, int itemId) {
        int n = 0;
        for (Thing t : cells) {
            n += t != null && t.id == itemId ? t.count : 0;
        }
        return n;
    }

    /** Takes n of an item from the cells, last cells first (96 for each changed cell). */
    static void take(StandInServer.Session session, Thing[] cells, int itemId, int n) throws IOException {
        for (int i = cells.length - 1; i >= 0 && n > 0; i--) {
            Thing t = cells[i];
            if (t != null && t.id == itemId) {
                int k = Math.min(n, t.count);
                t.count -= k;
                n -= k;
                if (t.count == 0) {
                    cells[i] = null;
                }
                sendSlot(session, 96, cells, i);
            }
        }
    }

    /** Takes n of an item from the role's bag (96s); false, and nothing taken, when it holds fewer. */
    boolean take(StandInServer.Session session, int itemId, int n) throws IOException {
        Stock s = stock(session.role);
        synchronized (s) {
            if (count(s.bag, itemId) < n) {
                return false;
            }
            take(session, s.bag, itemId, n);
            return true;
        }
    }

    /** Takes the horse gear out of a bag cell (96); null when the cell holds none. */
    Thing takeGear(StandInServer.Session session, int slot) throws IOException {
        Stock s = stock(session.role);
        synchronized (s) {
            Thing t = at(s.bag, slot);
            if (t == null || !t.isHorseGear()) {
                return null;
            }
            s.bag[slot] = null;
            sendSlot(session, 96, s.bag, slot);
            return t;
        }
    }

    /** Puts a thing into the first free bag cell (96); false when the bag is full. */
    boolean put(StandInServer.Session session, Thing t) throws IOException {
        Stock s = stock(session.role);
        synchronized (s) {
            int free = free(s.bag);
            if (free >= 0) {
                s.bag[free] = t;
                sendSlot(session, 96, s.bag, free);
            }
            return free >= 0;
        }
    }

    // ---- storage ----

    private void deposit(StandInServer.Session session, Stock s, int slot) throws IOException {
        Thing t = at(s.bag, slot);
        if (t == null) {
            return;
        }
        int free = free(s.storage);
        if (free < 0) {
            StandInServer.sendEvent(session, -13);
            return;
        }
        s.bag[slot] = null;
        s.storage[free] = t;
        sendSlot(session, 96, s.bag, slot);
        sendSlot(session, 146, s.storage, free);
    }

    private void withdraw(StandInServer.Session session, Stock s, int slot) throws IOException {
        Thing t = at(s.storage, slot);
        if (t == null) {
            return;
        }
        int free = free(s.bag);
        if (free < 0) {
            StandInServer.sendEvent(session, -320);
            return;
        }
        s.storage[slot] = null;
        s.bag[free] = t;
        sendSlot(session, 146, s.storage, slot);
        sendSlot(session, 96, s.bag, free);
    }

    /** 147 → 148 int next cost, int 0, int slots added; the cost in yuanbao is taken (the prompt's 元宝). */
    private void expand(StandInServer.Session session, Stock s) throws IOException {
        if (s.storage.length >= STORAGE_MAX || s.yuanbao < EXPAND_COST) {
            StandInServer.sendEvent(session, -730);
            return;
        }
        s.yuanbao -= EXPAND_COST;
        s.storage = java.util.Arrays.copyOf(s.storage, s.storage.length + STORAGE_STEP);
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(s.storage.length >= STORAGE_MAX ? 0 : EXPAND_COST);
        r.out.writeInt(0);
        r.out.writeInt(STORAGE_STEP);
        session.send(148, r.buf);
        sendMoney(session, s);
    }

    // ---- messages ----

    /** 600: byte bag size, byte n, n × (int count, byte slot, item record). */
    private static void sendBag(StandInServer.Session session, Stock s) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(s.bag.length);
        writeList(r.out, s.bag);
        session.send(600, r.buf);
    }

    /** 650: the worn items as an item list, slot = body position 0-11. */
    private static void sendWorn(StandInServer.Session session, Stock s) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        writeList(r.out, s.worn);
        session.send(650, r.buf);
    }

    /** 143: short expand cost, byte size, byte n, n × (int count, byte slot, item record). */
    private static void sendStorage(StandInServer.Session session, Stock s) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeShort(s.storage.length >= STORAGE_MAX ? 0 : EXPAND_COST);
        r.out.writeByte(s.storage.length);
        writeList(r.out, s.storage);
        session.send(143, r.buf);
    }

    /** 94 sync of gold and yuanbao: short field, int 0 (self), int delta, int value. */
    static void sendMoney(StandInServer.Session session, Stock s) throws IOException {
        for (int k = 0; k < 2; k++) {
            StandInServer.Msg r = new StandInServer.Msg();
            r.out.writeShort(k == 0 ? FIELD_GOLD : FIELD_YUANBAO);
            r.out.writeInt(0);
            r.out.writeInt(0);
            r.out.writeInt(k == 0 ? s.gold : s.yuanbao);
            session.send(94, r.buf);
        }
    }

    /** 96 (bag) / 146 (storage): byte slot, byte 0 (empty) or byte 1, byte 0, byte count, item record. */
    static void sendSlot(StandInServer.Session session, int msg, Thing[] cells, int slot) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        Thing t = cells[slot];
        r.out.writeByte(slot);
        if (t == null) {
            r.out.writeByte(0);
        } else {
            r.out.writeByte(1);
            r.out.writeByte(0);
            r.out.writeByte(t.count);
            writeRecord(r.out, t);
        }
        session.send(msg, r.buf);
    }

    private static void clearSlot(StandInServer.Session session, int msg, int slot) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(slot);
        r.out.writeByte(0);
        session.send(msg, r.buf);
    }

    private static void writeList(DataOutputStream o, Thing[] cells) throws IOException {
        int n = 0;
        for (Thing t : cells) {
            n += t != null ? 1 : 0;
        }
        o.writeByte(n);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                o.writeInt(cells[i].count);
                o.writeByte(i);
                writeRecord(o, cells[i]);
            }
        }
    }

    /** GameItemManager.readItem, then readItemDetails for equipment. */
    static void writeRecord(DataOutputStream o, Thing t) throws IOException {
        o.writeByte(t.type);
        o.writeInt(t.id);
        o.writeInt(t.code);
        o.writeUTF(t.name);
        o.writeByte(t.index);
        o.writeByte(t.bound ? 1 : 0);
        o.writeShort(t.value);
        o.writeShort(t.itemCode);
        o.writeByte(t.useCount);
        o.writeByte(t.usageType);
        o.writeByte(t.tradable ? 1 : 0);
        if (t.usageType == 5) {
            o.writeShort(t.cooldown);
        }
        o.writeByte(t.rarity);
        o.writeByte(t.requiredLevel);
        o.writeByte(t.subType);
        o.writeByte(t.profession);
        o.writeUTF(t.description);
        o.writeShort(t.setId);
        o.writeByte(t.stackLimit);
        o.writeByte(t.tier);
        if (t.isEquipment()) {
            writeDetails(o, t);
        }
    }

    static void writeDetails(DataOutputStream o, Thing t) throws IOException {
        o.writeInt(0); // extraId
        if (t.type == 2) {
            o.writeByte(t.equipType);
            o.writeInt(t.armor);
        } else {
            o.writeByte(t.attr);
            o.writeShort(t.minDamage);
            o.writeShort(t.maxDamage);
            o.writeShort(t.minMagic);
            o.writeShort(t.maxMagic);
        }
        o.writeShort(t.durability);
        o.writeShort(t.maxDurability);
        Forge.writeDetail(o, t); // flags, then the detail block
    }

    private static Thing at(Thing[] cells, int slot) {
        return slot >= 0 && slot < cells.length ? cells[slot] : null;
    }

    private static int free(Thing[] cells) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
