// A stand-in for the game's server, which can't be had: equipment enhancement (holes, gems, star and
// quality appraisal) and crafting (recipes learnt, forgotten, made), on the bags and money kept by Items.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Message layouts: README 'Protocol notes', "Enhancement and crafting (Forge.java)". Every reply is
 * computed from the role's {@link Items.Stock} and its {@link Detail}s; charms, gems, materials and
 * money are taken from and put into the bag as the jobs go.
 */
public final class Forge implements Part {
    /** The charms, under the item ids the client counts (GameItemManager.bagCapacity .. maxSlots). */
    static final int HOLE_CHARM = 938, INLAY_CHARM = 950, REMOVE_CHARM = 962, STAR_CHARM = 974, QUALITY_CHARM = 986;
    static final int RECIPE_BRACER = 5101, ORE = 5201, HIDE = 5202, BRACER = 3101;
    /** The mall package that sells the charms, the recipe, the materials and the 宝石合成符. */
    static final int MALL_PACKAGE = 9005;
    static final int INLAY_GOLD = 300, REMOVE_GOLD = 200, QUALITY_GOLD = 500;
    /** A hole costs this times the holes it will make; its chance falls by 20 points a hole. */
    static final int HOLE_GOLD = 500;
    /** Star appraisal by tier (普通, 中级, 高级): charms, gold, the stars it can give. */
    static final int[] STAR_CHARMS = {1, 2, 3}, STAR_GOLD = {200, 2000, 20000};
    static final byte[][] STAR_RANGE = {{1, 3}, {2, 5}, {4, 8}};
    /** What a 红宝石 adds: 力量 (attribute 2), 5 a level. */
    static final int GEM_KIND = 2, GEM_BONUS = 5;
    /** The attributes quality appraisal grades: 物理攻击, 暴击等级. */
    static final int[] QUALITY_ATTRS = {14, 36};

    /** A recipe: the scroll that teaches it, the fee, materials (item id, count) and the product. */
    static final class Recipe {
        final int id, scroll, fee, product;
        final String name;
        final int[][] materials;

        Recipe(int id, String name, int scroll, int fee, int product, int[][] materials) {
            this.id = id;
            this.name = name;
            this.scroll = scroll;
            this.fee = fee;
            this.product = product;
            this.materials = materials;
        }
    }

    static final Map<Integer, Recipe> RECIPES = new LinkedHashMap<>();

    static {
        Items.Thing t;
        String[][] charms = {{"打孔符", "给装备打孔时用。"}, {"宝石镶嵌符", "镶嵌宝石时用。"},
                {"宝石摘除符", "摘除宝石时用。"}, {"星级鉴定符", "星级鉴定时用。"}, {"资质鉴定符", "资质鉴定时用。"}};
        int[] ids = {HOLE_CHARM, INLAY_CHARM, REMOVE_CHARM, STAR_CHARM, QUALITY_CHARM};
        for (int i = 0; i < ids.length; i++) {
            t = Items.item(ids[i], 0, charms[i][0], 5 + i, 10);
            t.stackLimit = 20;
            t.description = charms[i][1];
        }
        t = Items.item(RECIPE_BRACER, 0, "配方：精铁护腕", 10, 50);
        t.useCount = 1;
        t.description = "使用后学会锻造精铁护腕。";
        t = Items.item(ORE, 0, "铁矿石", 11, 5);
        t.stackLimit = 20;
        t.description = "锻造材料。";
        t = Items.item(HIDE, 0, "兽皮", 12, 5);
        t.stackLimit = 20;
        t.description = "锻造材料。";
        t = Items.item(BRACER, 2, "精铁护腕", 3, 80);
        t.equipType = 6; // 手腕
        t.armor = 8;
        t.rarity = 1;
        t.durability = t.maxDurability = 60;
        t.description = "精铁打造的护腕。";
        RECIPES.put(1, new Recipe(1, "精铁护腕", RECIPE_BRACER, 300, BRACER, new int[][] {{ORE, 2}, {HIDE, 1}}));
        Items.MALL_NAMES.put(MALL_PACKAGE, "强化锻造");
        Items.MALL.put(MALL_PACKAGE, new Items.Offer[] {new Items.Offer(HOLE_CHARM, 2),
            new Items.Offer(INLAY_CHARM, 2), new Items.Offer(REMOVE_CHARM, 2), new Items.Offer(STAR_CHARM, 2),
            new Items.Offer(QUALITY_CHARM, 2), new Items.Offer(RECIPE_BRACER, 5), new Items.Offer(ORE, 1),
            new Items.Offer(HIDE, 1), new Items.Offer(Items.GEM_STONE, Items.STONE_PRICE)});
    }

    /** One piece's holes, inlaid gems (template id by hole, 0 empty), stars and quality grades. */
    static final class Detail {
        final byte holeMax;
        final int[] gems;
        byte holes, star;
        /** Per QUALITY_ATTRS entry: 0 普通 .. 4 完美; empty until appraised. */
        byte[] quality = {};

        Detail(Items.Thing t) {
            holeMax = (byte) Math.min(5, 3 + t.rarity);
            gems = new int[holeMax];
        }
    }

    /** One role's crafting: the recipes it knows and its crafting level. */
    private static final class Crafter {
        final Set<Integer> known = new LinkedHashSet<>();
        short level;
    }

    private final StandInServer server;
    private final Map<StandInServer.Role, Crafter> crafters = new IdentityHashMap<>();
    private final Random random = new Random();

    Forge(StandInServer server) {
        this.server = server;
    }

    /** The flags byte (star and quality appraisal allowed) and the detail block of an equipment record. */
    static void writeDetail(DataOutputStream o, Items.Thing t) throws IOException {
        Detail d = t.detail != null ? t.detail : new Detail(t);
        o.writeByte(6);
        o.writeByte(1);
        writeStarAttributes(o, d);
        o.writeByte(d.holes);
        o.writeByte(d.holeMax);
        o.writeByte(d.star);
        writeQuality(o, d);
        int n = 0;
        for (int g : d.gems) {
            n += g != 0 ? 1 : 0;
        }
        o.writeByte(n);
        for (int i = 0; i < d.gems.length; i++) {
            if (d.gems[i] != 0) {
                o.writeByte(i);
                writeGem(o, d.gems[i]);
            }
        }
    }

    /** readAttributeMap: what the stars add, 力量 (bit 0) and 体质 (bit 2); short 0 before appraisal. */
    private static void writeStarAttributes(DataOutputStream o, Detail d) throws IOException {
        if (d.star == 0) {
            o.writeShort(0);
            return;
        }
        o.writeShort(1 | 4);
        o.writeShort(d.star * 2);
        o.writeShort(d.star);
    }

    /** readSetInfo: byte n, n × (byte quality, byte level, int value, int attribute). */
    private static void writeQuality(DataOutputStream o, Detail d) throws IOException {
        o.writeByte(d.quality.length);
        for (int i = 0; i < d.quality.length; i++) {
            o.writeByte(d.quality[i]);
            o.writeByte(d.star);
            o.writeInt((d.quality[i] + 1) * d.star * 2);
            o.writeInt(QUALITY_ATTRS[i]);
        }
    }

    /** A gem in a hole: int code (its template id), int attribute, int bonus, UTF name, byte level. */
    private static void writeGem(DataOutputStream o, int gem) throws IOException {
        int level = gem - Items.GEM + 1;
        o.writeInt(gem);
        o.writeInt(GEM_KIND);
        o.writeInt(level * GEM_BONUS);
        o.writeUTF(Items.CATALOGUE.get(gem).name);
        o.writeByte(level);
    }

    private static boolean isGem(Items.Thing t) {
        return t != null && t.id >= Items.GEM && t.id < Items.GEM + Items.GEM_LEVELS;
    }

    @Override
    public boolean handle(StandInServer.Session session, short id, DataInputStream in) throws IOException {
        switch (id) {
            case 93: case 830: case 832: case 828: case 834: case 840: case 842: case 851: case 836:
            case 845: case 838: case 820: case 823: case 825: case 826:
                break;
            default:
                return false;
        }
        if (session.role == null) {
            return id != 93;
        }
        Items items = Items.of(server);
        Items.Stock s = items.stock(session.role);
        synchronized (s) {
            switch (id) {
                case 93: // using a recipe scroll teaches its recipe; any other use is Items'
                    in.mark(1);
                    int slot = in.readByte();
                    in.reset();
                    return learn(session, s, slot);
                case 830: holeCost(session, s, in.readInt()); return true;
                case 832: punch(session, items, s, in.readInt()); return true;
                case 828: inlayCost(session, s, in.readInt(), in.readByte()); return true;
                case 834: inlay(session, items, s, in.readByte(), in.readInt(), in.readByte()); return true;
                case 840: removeCost(session, s, in.readInt(), in.readInt()); return true;
                case 842: remove(session, items, s, in.readInt(), in.readInt()); return true;
                case 851: starCost(session, in.readByte()); return true;
                case 836: appraiseStar(session, items, s, in.readInt(), in.readByte()); return true;
                case 845: qualityCost(session); return true;
                case 838: appraiseQuality(session, items, s, in.readByte(), in.readInt()); return true;
                case 820: recipes(session); return true;
                case 823: recipe(session, in.readInt()); return true;
                case 825: forget(session, in.readInt()); return true;
                case 826: make(session, items, s, in.readInt()); return true;
                default: return true;
            }
        }
    }

    /** A piece of equipment in the bag or worn, by its code; its detail made on first use. */
    private static Items.Thing equipment(Items.Stock s, int code) {
        for (Items.Thing[] cells : new Items.Thing[][] {s.bag, s.worn}) {
            for (Items.Thing t : cells) {
                if (t != null && t.code == code && t.isEquipment()) {
                    if (t.detail == null) {
                        t.detail = new Detail(t);
                    }
                    return t;
                }
            }
        }
        return null;
    }

    /** Takes a charm and gold when both are there: 0 done, 1 too few charms, 2 too little gold. */
    private static int pay(StandInServer.Session session, Items.Stock s, int charm, int charms, int gold)
            throws IOException {
        if (Items.count(s.bag, charm) < charms) {
            return 1;
        }
        if (s.gold < gold) {
            return 2;
        }
        Items.take(session, s.bag, charm, charms);
        s.gold -= gold;
        Items.sendMoney(session, s);
        return 0;
    }

    // ---- holes ----

    private static int holeChance(Detail d) {
        return 100 - 20 * d.holes;
    }

    /** 830 code → 831 byte charms, int gold, byte chance in percent. */
    private void holeCost(StandInServer.Session session, Items.Stock s, int code) throws IOException {
        Items.Thing e = equipment(s, code);
        if (e == null) {
            return;
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(1);
        r.out.writeInt(HOLE_GOLD * (e.detail.holes + 1));
        r.out.writeByte(holeChance(e.detail));
        session.send(831, r.buf);
    }

    /** 832 code → 833 byte 0, int code (a hole more); 1 no charm, 3 too little gold, 4 failed (paid), 2 no room. */
    private void punch(StandInServer.Session session, Items items, Items.Stock s, int code) throws IOException {
        Items.Thing e = equipment(s, code);
        StandInServer.Msg r = new StandInServer.Msg();
        if (e == null || e.detail.holes >= e.detail.holeMax) {
            r.out.writeByte(2);
        } else {
            int paid = pay(session, s, HOLE_CHARM, 1, HOLE_GOLD * (e.detail.holes + 1));
            if (paid != 0) {
                r.out.writeByte(paid == 1 ? 1 : 3);
            } else if (random.nextInt(100) >= holeChance(e.detail)) {
                r.out.writeByte(4);
            } else {
                e.detail.holes++;
                r.out.writeByte(0);
                r.out.writeInt(code);
            }
        }
        session.send(833, r.buf);
    }

    // ---- inlay and removal ----

    /** 828 code, gem slot → 829 byte charms, int gold; not a gem: 835 byte 6 (the client shows nothing). */
    private void inlayCost(StandInServer.Session session, Items.Stock s, int code, int slot) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        if (equipment(s, code) == null || !isGem(slot >= 0 && slot < s.bag.length ? s.bag[slot] : null)) {
            r.out.writeByte(6);
            session.send(835, r.buf);
            return;
        }
        r.out.writeByte(1);
        r.out.writeInt(INLAY_GOLD);
        session.send(829, r.buf);
    }

    /**
     * 834 hole, code, gem slot → 835 byte 0, byte hole, int code, gem (as in the detail block); the gem
     * goes into the chosen hole, or the first open empty one. 5 no charm, 7 too little gold, 8 a gem of
     * that kind is in already, 6 not a gem or no open empty hole.
     */
    private void inlay(StandInServer.Session session, Items items, Items.Stock s, int hole, int code, int slot)
            throws IOException {
        Items.Thing e = equipment(s, code);
        Items.Thing gem = slot >= 0 && slot < s.bag.length ? s.bag[slot] : null;
        StandInServer.Msg r = new StandInServer.Msg();
        int free = -1;
        boolean kindIn = false;
        if (e != null) {
            Detail d = e.detail;
            for (int i = d.holes - 1; i >= 0; i--) {
                kindIn |= d.gems[i] != 0; // every gem here is a 红宝石: one of the kind a piece
                free = d.gems[i] == 0 && free != hole ? i : free;
            }
        }
        int paid;
        if (e == null || !isGem(gem) || free < 0) {
            r.out.writeByte(6);
        } else if (kindIn) {
            r.out.writeByte(8);
        } else if ((paid = pay(session, s, INLAY_CHARM, 1, INLAY_GOLD)) != 0) {
            r.out.writeByte(paid == 1 ? 5 : 7);
        } else {
            e.detail.gems[free] = gem.id;
            if (--gem.count == 0) {
                s.bag[slot] = null;
            }
            Items.sendSlot(session, 96, s.bag, slot);
            r.out.writeByte(0);
            r.out.writeByte(free);
            r.out.writeInt(code);
            writeGem(r.out, gem.id);
        }
        session.send(835, r.buf);
    }

    private static int holeOf(Items.Thing e, int gem) {
        for (int i = 0; e != null && i < e.detail.gems.length; i++) {
            if (gem != 0 && e.detail.gems[i] == gem) {
                return i;
            }
        }
        return -1;
    }

    /** 840 code, gem code → 841 byte charms, int gold; a gem not there: 843 byte 10 (nothing shown). */
    private void removeCost(StandInServer.Session session, Items.Stock s, int code, int gem) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        if (holeOf(equipment(s, code), gem) < 0) {
            r.out.writeByte(10);
            session.send(843, r.buf);
            return;
        }
        r.out.writeByte(1);
        r.out.writeInt(REMOVE_GOLD);
        session.send(841, r.buf);
    }

    /** 842 code, gem code → 843 byte 0, int code, int gem code, byte level, UTF name; 9 no charm, 11 gold, 13 bag full. */
    private void remove(StandInServer.Session session, Items items, Items.Stock s, int code, int gem)
            throws IOException {
        Items.Thing e = equipment(s, code);
        int hole = holeOf(e, gem);
        StandInServer.Msg r = new StandInServer.Msg();
        int paid;
        if (hole < 0) {
            r.out.writeByte(10);
        } else if (!items.add(null, s.bag, gem, 1, true)) {
            r.out.writeByte(13);
        } else if ((paid = pay(session, s, REMOVE_CHARM, 1, REMOVE_GOLD)) != 0) {
            r.out.writeByte(paid == 1 ? 9 : 11);
        } else {
            e.detail.gems[hole] = 0;
            items.add(session, s.bag, gem, 1, false);
            r.out.writeByte(0);
            r.out.writeInt(code);
            r.out.writeInt(gem);
            r.out.writeByte(gem - Items.GEM + 1);
            r.out.writeUTF(Items.CATALOGUE.get(gem).name);
        }
        session.send(843, r.buf);
    }

    // ---- star and quality appraisal ----

    /** 851 tier → 852 byte tier, byte charms, int gold, byte fewest stars, byte most stars. */
    private void starCost(StandInServer.Session session, int tier) throws IOException {
        if (tier < 0 || tier >= STAR_GOLD.length) {
            return;
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(tier);
        r.out.writeByte(STAR_CHARMS[tier]);
        r.out.writeInt(STAR_GOLD[tier]);
        r.out.writeByte(STAR_RANGE[tier][0]);
        r.out.writeByte(STAR_RANGE[tier][1]);
        session.send(852, r.buf);
    }

    /** 836 code, tier → 837 byte 0, int code, byte stars, the attribute map; 15 not equipment, 17 done, 19 charms, 21 gold. */
    private void appraiseStar(StandInServer.Session session, Items items, Items.Stock s, int code, int tier)
            throws IOException {
        Items.Thing e = equipment(s, code);
        StandInServer.Msg r = new StandInServer.Msg();
        int paid;
        if (e == null || tier < 0 || tier >= STAR_GOLD.length) {
            r.out.writeByte(15);
        } else if (e.detail.star > 0) {
            r.out.writeByte(17);
        } else if ((paid = pay(session, s, STAR_CHARM, STAR_CHARMS[tier], STAR_GOLD[tier])) != 0) {
            r.out.writeByte(paid == 1 ? 19 : 21);
        } else {
            byte[] range = STAR_RANGE[tier];
            e.detail.star = (byte) (range[0] + random.nextInt(range[1] - range[0] + 1));
            r.out.writeByte(0);
            r.out.writeInt(code);
            r.out.writeByte(e.detail.star);
            writeStarAttributes(r.out, e.detail);
        }
        session.send(837, r.buf);
    }

    /** 845 code → 846 byte charms, short gold (per appraisal). */
    private void qualityCost(StandInServer.Session session) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(1);
        r.out.writeShort(QUALITY_GOLD);
        session.send(846, r.buf);
    }

    /**
     * 838 option, code → 839. Option -1 appraises once: byte 0, byte 1, int code, the grades
     * (readSetInfo). Options 3 (卓越) and 4 (完美) appraise until every grade reaches it or the charms
     * or gold run out: byte 1, byte stop (1 reached, 27 charms, 29 gold), byte appraisals, short gold
     * spent, int code, the grades. Errors: byte 0, then 23 not equipment, 25 no stars yet, 27 no charm,
     * 29 too little gold.
     */
    private void appraiseQuality(StandInServer.Session session, Items items, Items.Stock s, int option, int code)
            throws IOException {
        Items.Thing e = equipment(s, code);
        StandInServer.Msg r = new StandInServer.Msg();
        int paid = e == null ? 23 : e.detail.star == 0 ? 25 : pay(session, s, QUALITY_CHARM, 1, QUALITY_GOLD);
        if (paid != 0) {
            r.out.writeByte(0);
            r.out.writeByte(paid == 1 ? 27 : paid == 2 ? 29 : paid);
            session.send(839, r.buf);
            return;
        }
        int times = 0;
        int stop = 1;
        while (true) {
            times++;
            byte[] q = new byte[QUALITY_ATTRS.length];
            boolean reached = true;
            for (int i = 0; i < q.length; i++) {
                q[i] = (byte) random.nextInt(5);
                reached &= q[i] >= option;
            }
            e.detail.quality = q;
            if (option != 3 && option != 4 || reached) {
                break;
            }
            paid = pay(session, s, QUALITY_CHARM, 1, QUALITY_GOLD);
            if (paid != 0) {
                stop = paid == 1 ? 27 : 29;
                break;
            }
        }
        if (option == 3 || option == 4) {
            r.out.writeByte(1);
            r.out.writeByte(stop);
            r.out.writeByte(times);
            r.out.writeShort(times * QUALITY_GOLD);
        } else {
            r.out.writeByte(0);
            r.out.writeByte(1);
        }
        r.out.writeInt(code);
        writeQuality(r.out, e.detail);
        session.send(839, r.buf);
    }

    // ---- crafting ----

    private synchronized Crafter crafter(StandInServer.Role role) {
        return crafters.computeIfAbsent(role, k -> new Crafter());
    }

    /** 93 on a recipe scroll: the recipe is learnt and the scroll used up (96), told as a system line (801). */
    private boolean learn(StandInServer.Session session, Items.Stock s, int slot) throws IOException {
        Items.Thing t = slot >= 0 && slot < s.bag.length ? s.bag[slot] : null;
        Recipe recipe = null;
        for (Recipe k : RECIPES.values()) {
            recipe = t != null && k.scroll == t.id ? k : recipe;
        }
        if (recipe == null) {
            return false;
        }
        Crafter c = crafter(session.role);
        String text;
        synchronized (c) {
            if (c.known.add(recipe.id)) {
                if (--t.count == 0) {
                    s.bag[slot] = null;
                }
                Items.sendSlot(session, 96, s.bag, slot);
                text = "您学会了配方【" + recipe.name + "】。";
            } else {
                text = "您已经学会了配方【" + recipe.name + "】。";
            }
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(6); // system channel
        r.out.writeUTF(text);
        r.out.writeByte(-1);
        session.send(801, r.buf);
        return true;
    }

    /** 820 → 821 byte n, n × (int recipe id, UTF name, int scroll item id, int fee). */
    private void recipes(StandInServer.Session session) throws IOException {
        Crafter c = crafter(session.role);
        StandInServer.Msg r = new StandInServer.Msg();
        synchronized (c) {
            r.out.writeByte(c.known.size());
            for (int id : c.known) {
                Recipe k = RECIPES.get(id);
                r.out.writeInt(k.id);
                r.out.writeUTF(k.name);
                r.out.writeInt(k.scroll);
                r.out.writeInt(k.fee);
            }
        }
        session.send(821, r.buf);
    }

    /** 823 id → 824 int id, int scroll item id, int 0, byte n, n × material, byte 1, the product (BlockManager). */
    private void recipe(StandInServer.Session session, int id) throws IOException {
        Recipe k = RECIPES.get(id);
        Crafter c = crafter(session.role);
        synchronized (c) {
            if (k == null || !c.known.contains(id)) {
                return;
            }
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(k.id);
        r.out.writeInt(k.scroll);
        r.out.writeInt(0);
        r.out.writeByte(k.materials.length);
        for (int[] m : k.materials) {
            writeSlot(r.out, m[0], m[1]);
        }
        r.out.writeByte(1);
        writeSlot(r.out, k.product, 1);
        session.send(824, r.buf);
    }

    /** byte 0, byte count, byte icon sheet, byte icon, int item id, byte type, UTF name, byte rarity, int 0. */
    private static void writeSlot(DataOutputStream o, int itemId, int count) throws IOException {
        Items.Thing t = Items.CATALOGUE.get(itemId);
        o.writeByte(0);
        o.writeByte(count);
        o.writeByte(t.iconKind());
        o.writeByte(t.index);
        o.writeInt(t.id);
        o.writeByte(t.type);
        o.writeUTF(t.name);
        o.writeByte(t.rarity);
        o.writeInt(0);
    }

    /** 825 id → 827 short -202, UTF name; -200 when the role does not know it. */
    private void forget(StandInServer.Session session, int id) throws IOException {
        Crafter c = crafter(session.role);
        StandInServer.Msg r = new StandInServer.Msg();
        synchronized (c) {
            if (c.known.remove(id)) {
                r.out.writeShort(-202);
                r.out.writeUTF(RECIPES.get(id).name);
            } else {
                r.out.writeShort(-200);
            }
        }
        session.send(827, r.buf);
    }

    /**
     * 826 id → the materials and the fee are taken, the product put into the bag (96, 94), then 827
     * short -204, short crafting level; -205 recipe not known, -208 materials missing, -206 too little
     * gold; a full bag is event -320.
     */
    private void make(StandInServer.Session session, Items items, Items.Stock s, int id) throws IOException {
        Recipe k = RECIPES.get(id);
        Crafter c = crafter(session.role);
        StandInServer.Msg r = new StandInServer.Msg();
        synchronized (c) {
            boolean enough = true;
            for (int[] m : k == null ? new int[0][] : k.materials) {
                enough &= Items.count(s.bag, m[0]) >= m[1];
            }
            if (k == null || !c.known.contains(id)) {
                r.out.writeShort(-205);
            } else if (!enough) {
                r.out.writeShort(-208);
            } else if (s.gold < k.fee) {
                r.out.writeShort(-206);
            } else if (!items.add(null, s.bag, k.product, 1, true)) {
                StandInServer.sendEvent(session, -320);
                return;
            } else {
                for (int[] m : k.materials) {
                    Items.take(session, s.bag, m[0], m[1]);
                }
                s.gold -= k.fee;
                Items.sendMoney(session, s);
                items.add(session, s.bag, k.product, 1, false);
                r.out.writeShort(-204);
                r.out.writeShort(++c.level);
            }
        }
        session.send(827, r.buf);
    }
}
