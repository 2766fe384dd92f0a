// A stand-in for the game's server, which can't be had: the role's own side of the game, kept in
// memory per role: attributes and points, experience and levels, skills, horses, life and death, renown.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The jobs "attributes", "skill list", "horses", "buff list", "death and revive" and "renown" (README,
 * Protocol notes "The role's own state"). The main menu's 更换角色 (150) needs nothing here: the
 * role list (300) and entering (304) follow. Every reply is computed from {@link Hero.State}.
 */
public final class Hero implements Part {
    /** Skills every role can learn: id, name, cast type (1 active, 0 passive), max level, role level for level 1. */
    private static final Object[][] SKILLS = {
        {1, "基础攻击", 1, 5, 1},
        {2, "破军击", 1, 5, 1},
        {3, "回春术", 1, 5, 3},
        {4, "铁骨", 0, 5, 1},
        {5, "疾风", 0, 5, 5},
    };
    /** How near a target must be for a skill (pixels). */
    static final int RANGE = 50;
    /** Experience for a monster killed, per its level, and for a quest handed in, per the quest's level. */
    static final int KILL_EXP = 300, QUEST_EXP = 500;
    /** Horse talents: innate ones (one a horse) and trained ones (感悟技能, up to five, lockable): name, text. */
    private static final String[][] INNATE = {{"神行", "日行千里，骑乘速度出众。"}, {"温顺", "性情温顺，容易驾驭。"}};
    private static final String[][] TALENTS = {
        {"奔雷", "骑乘时移动速度提高5%。"}, {"铁蹄", "骑乘时物理防御提高10。"}, {"灵犀", "骑乘时法术防御提高10。"},
        {"踏雪", "骑乘时闪避提高2%。"}, {"追风", "骑乘时命中提高2%。"}, {"忠勇", "骑乘时生命上限提高50。"},
    };

    static final class Horse {
        int id;
        String name;
        int level = 1;
        int satiety;
        boolean fostered;
        int speed = 90;
        final byte[] locked = new byte[5];
        int innate;
        /** Trained talents by slot: an index into TALENTS, -1 none. */
        final int[] talents = {-1, -1, -1, -1, -1};
        /** Gear by slot (Items.Thing.isHorseGear, slot equipType - 11). */
        final Items.Thing[] gear = new Items.Thing[5];
    }

    static final class Buff {
        final int id;
        final String name, description;
        final long until;

        Buff(int id, String name, int seconds, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
            until = System.currentTimeMillis() + seconds * 1000L;
        }
    }

    /** What the stand-in knows of one role beyond its place in the role list. */
    public static final class State {
        int exp, hp, mp;
        int strength = 10, agility = 10, constitution = 10, spirit = 10;
        /** Points not yet given to an attribute, and the points given since the last reset. */
        int attrPoints = 5, allocated;
        int skillPoints = 3;
        final int[] skillLevels = new int[SKILLS.length];
        final List<Horse> horses = new ArrayList<>();
        int mountId;
        int renown = 120;
        /** 情义花 received from other players (1300). */
        int flowers;
        /** The battle report's figures: monsters killed, deaths, damage dealt. */
        int kills, deaths, damage;
        final List<Buff> buffs = new ArrayList<>();

        public int hp() {
            return hp;
        }

        public int attrPoints() {
            return attrPoints;
        }

        public int strength() {
            return strength;
        }

        public int skillLevel(int skillId) {
            return skillLevels[skillId - 1];
        }

        public int skillPoints() {
            return skillPoints;
        }

        public int mountId() {
            return mountId;
        }

        public int horseCount() {
            return horses.size();
        }

        public int satiety(int horseId) {
            Horse h = horse(horseId);
            return h == null ? -1 : h.satiety;
        }

        public boolean fostered(int horseId) {
            Horse h = horse(horseId);
            return h != null && h.fostered;
        }

        Horse horse(int id) {
            for (Horse h : horses) {
                if (h.id == id) {
                    return h;
                }
            }
            return null;
        }
    }

    private final StandInServer server;
    private final Map<StandInServer.Role, State> states = new HashMap<>();
    private int nextHorseId = 7001;
    private final Random random = new Random();

    Hero(StandInServer server) {
        this.server = server;
    }

    /** The hero part of a running stand-in, for tests. */
    public static Hero of(StandInServer server) {
        return server.part(Hero.class);
    }

    /** The state of the role with this name (created on first use), for tests. */
    public synchronized State state(String roleName) {
        return state(server.rolesByName.get(roleName));
    }

    private synchronized State state(StandInServer.Role role) {
        State s = states.get(role);
        if (s == null) {
            s = new State();
            s.hp = maxHp(role, s);
            s.mp = maxMp(role, s);
            for (String name : new String[] {"乌骓", "小白马"}) {
                Horse h = new Horse();
                h.id = nextHorseId++;
                h.name = name;
                h.satiety = name.equals("乌骓") ? 60 : 5;
                h.innate = s.horses.size();
                h.talents[0] = s.horses.size() * 2;
                h.talents[1] = s.horses.size() * 2 + 1;
                s.horses.add(h);
            }
            s.buffs.add(new Buff(1, "新手祝福", 3600, "新手祝福：一小时内获得的经验提高10%。"));
            states.put(role, s);
        }
        return s;
    }

    /** The life of the role with this name drops to 0 (what a deadly blow does), for tests. */
    public void kill(String roleName) throws IOException {
        for (StandInServer.Session session : sessions()) {
            if (session.role != null && session.role.name.equals(roleName)) {
                State s = state(session.role);
                int before;
                synchronized (this) {
                    before = s.hp;
                    s.hp = 0;
                    s.deaths++;
                }
                sync(session, 10, -before, 0);
            }
        }
    }

    private List<StandInServer.Session> sessions() {
        synchronized (server.sessions) {
            return new ArrayList<>(server.sessions);
        }
    }

    // Derived values: the stand-in's own rules.
    private static int maxHp(StandInServer.Role r, State s) {
        return 50 + s.constitution * 4 + r.level * 10; // 100 for a new role, as World's hp
    }

    private static int maxMp(StandInServer.Role r, State s) {
        return 50 + s.spirit * 4 + r.level * 10;
    }

    private static int maxExp(StandInServer.Role r) {
        return 100 + 10 * r.level; // level 25 after some 5400: the two quests and a dozen wolves
    }

    /** The items part, which keeps the bags the item counts are taken from. */
    private Items items() {
        return server.part(Items.class);
    }

    /** World: the role's blow did damage; it killed a monster of killedLevel (0: the monster lives). */
    void hit(StandInServer.Session session, int damage, int killedLevel) throws IOException {
        State s = state(session.role);
        synchronized (this) {
            s.damage += damage;
            if (killedLevel > 0) {
                s.kills++;
                gain(session, session.role, s, KILL_EXP * killedLevel);
            }
        }
    }

    /** World: the role handed in a quest of this level. */
    synchronized void questDone(StandInServer.Session session, int questLevel) throws IOException {
        gain(session, session.role, state(session.role), QUEST_EXP * questLevel);
    }

    /** World: 医师's 治疗伤势 (760): full life, 94 field 10. */
    synchronized void heal(StandInServer.Session session) throws IOException {
        State s = state(session.role);
        int before = s.hp;
        s.hp = maxHp(session.role, s);
        sync(session, 10, s.hp - before, s.hp);
    }

    /** Experience; each level reached gives 5 attribute points and a skill point, full life: 94 field 154, 307. */
    private void gain(StandInServer.Session session, StandInServer.Role r, State s, int exp) throws IOException {
        int before = r.level;
        for (s.exp += exp; s.exp >= maxExp(r); r.level++) {
            s.exp -= maxExp(r);
            s.attrPoints += 5;
            s.skillPoints++;
        }
        if (r.level > before) {
            s.hp = maxHp(r, s);
            s.mp = maxMp(r, s);
            sync(session, 154, r.level - before, r.level);
        }
        sendStats(session, r, s);
    }

    /** After 305: the role's stats (307), skills (20), horses (1026) and buffs (1184). */
    @Override
    public void entered(StandInServer.Session session) throws IOException {
        StandInServer.Role role = session.role;
        State s = state(role);
        synchronized (this) {
            sendStats(session, role, s);
            sendSkills(session, s);
            sendHorses(session, s);
            sendBuffs(session, s);
        }
    }

    @Override
    public boolean handle(StandInServer.Session session, short id, DataInputStream in) throws IOException {
        StandInServer.Role role = session.role;
        if (role == null) {
            return false;
        }
        State s = state(role);
        synchronized (this) {
            switch (id) {
                case 302: // a role's stats; only the own role is known here
                    in.readInt();
                    sendStats(session, role, s);
                    return true;
                case 5:
                    sendDerived(session, role, s);
                    return true;
                case 330:
                    saveAttributes(session, role, s, in);
                    return true;
                case 332:
                    resetAttributes(session, role, s);
                    return true;
                case 23:
                    learnSkill(session, role, s, in.readInt());
                    return true;
                case 25:
                    resetSkills(session, s);
                    return true;
                case 863:
                    revive(session, role, s, in.readByte());
                    return true;
                case 1182:
                    buffInfo(session, s, in.readInt());
                    return true;
                case 900:
                    renownList(session, role, s);
                    return true;
                case 902:
                    renownInfo(session, role, s, in.readInt());
                    return true;
                case 1000:
                    ride(session, role, s, in.readInt());
                    return true;
                case 1022: // dismount, then the list again
                    s.mountId = 0;
                    sendHorses(session, s);
                    sendStats(session, role, s);
                    return true;
                case 1050:
                    feed(session, s, in.readInt());
                    return true;
                case 1070:
                    foster(session, s, in.readInt(), in.readByte());
                    return true;
                case 1083:
                    pickUp(session, s, in.readInt());
                    return true;
                case 1090:
                    release(session, s, in.readInt());
                    return true;
                case 1046:
                    lockHorseSkill(session, s, in.readInt(), in.readByte(), in.readByte());
                    return true;
                case 1042:
                    resetTalents(session, s, in.readInt());
                    return true;
                case 1032:
                    gearOn(session, s, in.readInt(), in.readByte());
                    return true;
                case 1038:
                    gearOff(session, s, in.readInt(), in.readByte());
                    return true;
                default:
                    return false;
            }
        }
    }

    /** 307: the role's own stats (an id of the stand-in's choosing; see README). */
    private void sendStats(StandInServer.Session session, StandInServer.Role r, State s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        DataOutputStream o = m.out;
        o.writeInt(r.level);
        o.writeInt(s.exp);
        o.writeInt(maxExp(r));
        o.writeInt(s.hp);
        o.writeInt(maxHp(r, s));
        o.writeInt(s.mp);
        o.writeInt(maxMp(r, s));
        o.writeInt(s.strength);
        o.writeInt(s.agility);
        o.writeInt(s.constitution);
        o.writeInt(s.spirit);
        o.writeShort(s.attrPoints);
        o.writeInt(s.skillPoints);
        o.writeInt(s.strength * 2 + r.level);
        o.writeInt(s.strength * 2 + r.level + 6);
        o.writeInt(s.spirit * 2 + r.level);
        o.writeInt(s.spirit * 2 + r.level + 6);
        o.writeInt(s.mountId);
        o.writeInt(s.renown);
        o.writeInt(s.flowers);
        session.send(307, m.buf);
    }

    /** Social: the role was given flowers (1300); they are counted, and its stats sent again (307). */
    synchronized void flowersReceived(StandInServer.Session session, int count) throws IOException {
        State s = state(session.role);
        s.flowers += count;
        sendStats(session, session.role, s);
    }

    /** 6: the fifteen derived stats, percentages in tenths. */
    private void sendDerived(StandInServer.Session session, StandInServer.Role r, State s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        DataOutputStream o = m.out;
        o.writeShort(s.constitution * 2 + r.level * 3); // 物防
        o.writeShort(s.spirit * 2 + r.level * 3);       // 法防
        o.writeShort(s.constitution);                   // 护甲
        o.writeShort(s.strength / 2);                   // 破甲
        o.writeShort(s.constitution / 2);               // 物免
        o.writeShort(0);                                // 致命 (the client multiplies by 1000)
        o.writeShort(800 + s.agility * 2);              // 命中
        o.writeShort(50 + s.agility * 2);               // 闪避
        o.writeShort(50 + s.agility);                   // 暴击
        o.writeShort(s.constitution * 2);               // 免暴
        for (int i = 0; i < 5; i++) {
            o.writeShort(0);                            // 减速 定身 眩晕 狂乱 封咒
        }
        session.send(6, m.buf);
    }

    private static void sendPoints(StandInServer.Session session, State s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(s.attrPoints);
        session.send(331, m.buf);
    }

    /** 330: int × 4 points for strength, agility, constitution, spirit. */
    private void saveAttributes(StandInServer.Session session, StandInServer.Role r, State s, DataInputStream in)
            throws IOException {
        int[] add = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        int sum = 0;
        for (int a : add) {
            if (a < 0) {
                sendPoints(session, s);
                return;
            }
            sum += a;
        }
        if (sum <= s.attrPoints) {
            s.strength += add[0];
            s.agility += add[1];
            s.constitution += add[2];
            s.spirit += add[3];
            s.attrPoints -= sum;
            s.allocated += sum;
        }
        sendStats(session, r, s);
        sendPoints(session, s);
        sendDerived(session, r, s);
    }

    /** 332: every point given since creation comes back, for one 无极乾坤散. */
    private void resetAttributes(StandInServer.Session session, StandInServer.Role r, State s) throws IOException {
        if (s.allocated == 0) {
            StandInServer.sendEvent(session, -715);
            return;
        }
        if (!items().take(session, Items.ATTR_RESET, 1)) {
            StandInServer.sendEvent(session, -710);
            return;
        }
        s.strength = s.agility = s.constitution = s.spirit = 10;
        s.attrPoints += s.allocated;
        s.allocated = 0;
        s.hp = Math.min(s.hp, maxHp(r, s));
        s.mp = Math.min(s.mp, maxMp(r, s));
        sendStats(session, r, s);
        sendPoints(session, s);
        StandInServer.sendEvent(session, -600);
        StandInServer.sendEvent(session, -720);
        sendDerived(session, r, s);
    }

    private static int cost(int index, int level) {
        return 1 + level / 2;
    }

    private static int requiredLevel(int index, int level) {
        return (Integer) SKILLS[index][4] + level * 2;
    }

    /** 20: the whole skill list. */
    private void sendSkills(StandInServer.Session session, State s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        DataOutputStream o = m.out;
        o.writeByte(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            int id = (Integer) SKILLS[i][0];
            int level = s.skillLevels[i];
            o.writeInt(id << 16 | 0 << 8 | level);
            o.writeShort(requiredLevel(i, level) << 8 | cost(i, level));
            o.writeByte(((Integer) SKILLS[i][2]) << 7 | (level > 0 ? 1 : 0) << 6);
            o.writeByte(0);                     // element
            o.writeByte(1);                     // target type
            o.writeUTF((String) SKILLS[i][1]);
            o.writeUTF(describe(i, level));
            o.writeUTF(describe(i, level + 1));
            writeLevelData(o, level);
            o.writeByte((Integer) SKILLS[i][3]);
            o.writeByte((Integer) SKILLS[i][4]);
            o.writeShort(RANGE);                // range (SkillManager.canCastSkill)
            o.writeByte(0);
            o.writeByte(i);                     // sort order
        }
        session.send(20, m.buf);
    }

    private static String describe(int index, int level) {
        return SKILLS[index][1] + " " + level + "级：威力 " + (10 * level) + "。";
    }

    /** cast time, spirit cost, cooldown for this level, then for the next. */
    private static void writeLevelData(DataOutputStream o, int level) throws IOException {
        o.writeInt(500);
        o.writeShort(5 + level * 2);
        o.writeInt(2000);
        o.writeInt(500);
        o.writeShort(5 + (level + 1) * 2);
        o.writeInt(2000);
    }

    /** 23 int (skillId << 16) + current level → 24 and event -700, or -770 max level, -780 role level, -790 points. */
    private void learnSkill(StandInServer.Session session, StandInServer.Role r, State s, int packed)
            throws IOException {
        int index = (packed >> 16) - 1;
        if (index < 0 || index >= SKILLS.length) {
            return;
        }
        int level = s.skillLevels[index];
        if (level >= (Integer) SKILLS[index][3]) {
            StandInServer.sendEvent(session, -770);
        } else if (r.level < requiredLevel(index, level)) {
            StandInServer.sendEvent(session, -780);
        } else if (s.skillPoints < cost(index, level)) {
            StandInServer.sendEvent(session, -790);
        } else {
            int c = cost(index, level);
            s.skillPoints -= c;
            s.skillLevels[index] = ++level;
            StandInServer.Msg m = new StandInServer.Msg();
            DataOutputStream o = m.out;
            o.writeInt((index + 1) << 16 | c);
            o.writeByte(requiredLevel(index, level));
            o.writeByte(cost(index, level));
            o.writeUTF(describe(index, level));
            o.writeUTF(describe(index, level + 1));
            writeLevelData(o, level);
            o.writeShort(RANGE);
            session.send(24, m.buf);
            StandInServer.sendEvent(session, -700); // the skill screen reloads and drops its spinner
        }
    }

    /** 25 → 20, 94 (points) and event -700: every skill back to level 0, for one 清露洗髓散 (-700 alone without). */
    private void resetSkills(StandInServer.Session session, State s) throws IOException {
        if (!items().take(session, Items.SKILL_RESET, 1)) {
            StandInServer.sendEvent(session, -700);
            return;
        }
        for (int i = 0; i < SKILLS.length; i++) {
            for (int l = 0; l < s.skillLevels[i]; l++) {
                s.skillPoints += cost(i, l);
            }
            s.skillLevels[i] = 0;
        }
        sendSkills(session, s);
        sync(session, 92, 0, s.skillPoints);
        StandInServer.sendEvent(session, -700);
    }

    /** 94: short field, int target (0 = the player), int delta, int value. */
    private static void sync(StandInServer.Session session, int field, int delta, int value) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(field);
        m.out.writeInt(0);
        m.out.writeInt(delta);
        m.out.writeInt(value);
        session.send(94, m.buf);
    }

    /** 863 byte: 0 at the spawn point, 1 in place with a 九转还魂丹 (-350 without), 2 accept an offer. */
    private void revive(StandInServer.Session session, StandInServer.Role r, State s, byte how) throws IOException {
        if (s.hp > 0) {
            return;
        }
        if (how == 1 && !items().take(session, Items.REVIVE, 1)) {
            StandInServer.sendEvent(session, -350);
            return;
        }
        if (how == 2) {
            return; // no other player offered
        }
        s.hp = how == 1 ? maxHp(r, s) : maxHp(r, s) / 2;
        s.mp = how == 1 ? maxMp(r, s) : maxMp(r, s) / 2;
        sync(session, 12, 0, s.mp);
        sync(session, 90, 0, s.mp);
        sync(session, 10, s.hp, s.hp);
        if (how == 0) {
            s.buffs.add(new Buff(2, "复活虚弱", 60, "复活虚弱：刚在复活点复活，一分钟内攻击和防御降低20%。"));
            sendBuffs(session, s);
        }
    }

    /** 1184 (an id of the stand-in's choosing): byte n, n × (int id, UTF name, int seconds left, byte level, byte icon). */
    private void sendBuffs(StandInServer.Session session, State s) throws IOException {
        long now = System.currentTimeMillis();
        s.buffs.removeIf(b -> b.until <= now);
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeByte(s.buffs.size());
        for (Buff b : s.buffs) {
            m.out.writeInt(b.id);
            m.out.writeUTF(b.name);
            m.out.writeInt((int) ((b.until - now) / 1000));
            m.out.writeByte(1);
            m.out.writeByte(0);
        }
        session.send(1184, m.buf);
    }

    /** 1182 int buff → 1183 int buff, UTF description; int -1, UTF text for a buff that is gone. */
    private void buffInfo(StandInServer.Session session, State s, int buffId) throws IOException {
        long now = System.currentTimeMillis();
        StandInServer.Msg m = new StandInServer.Msg();
        for (Buff b : s.buffs) {
            if (b.id == buffId && b.until > now) {
                m.out.writeInt(b.id);
                m.out.writeUTF(b.description);
                session.send(1183, m.buf);
                return;
            }
        }
        m.out.writeInt(-1);
        m.out.writeUTF("这个状态已经消失了。");
        session.send(1183, m.buf);
    }

    /** 900 → 901: byte n, n × (byte rank, byte title 0-7, int value, int needed for the next rank). */
    private void renownList(StandInServer.Session session, StandInServer.Role r, State s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        int rank = Math.min(7, s.renown / 100);
        m.out.writeByte(rank + 1);
        for (int i = 0; i <= rank; i++) {
            m.out.writeByte(i + 1);
            m.out.writeByte(i);
            m.out.writeInt(i < rank ? (i + 1) * 100 : s.renown);
            m.out.writeInt((i + 1) * 100);
        }
        session.send(901, m.buf);
    }

    /** 902 int → 903 UTF, UTF: the current title and what the next one needs. */
    private void renownInfo(StandInServer.Session session, StandInServer.Role r, State s, int what) throws IOException {
        int rank = Math.min(7, s.renown / 100);
        String[] titles = r.race == 0
                ? new String[] {"灵巫", "术巫", "巫兵", "巫使", "巫将", "巫神", "巫王", "巫尊"}
                : new String[] {"灵妖", "幻妖", "妖兵", "妖魅", "妖帅", "妖神", "妖君", "妖皇"};
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeUTF("当前称号：" + titles[rank] + "，声望 " + s.renown);
        m.out.writeUTF(rank < 7 ? "下一称号需要声望 " + (rank + 1) * 100 : "已是最高称号");
        session.send(903, m.buf);
    }

    /** 1026: byte n, n horses as HorseManager.readHorse reads them. */
    private void sendHorses(StandInServer.Session session, State s) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        DataOutputStream o = m.out;
        o.writeByte(s.horses.size());
        for (Horse h : s.horses) {
            o.writeInt(0);
            o.writeInt(h.id);
            o.writeUTF(h.name);
            o.writeByte(0);             // enhance level
            o.writeInt(0);
            o.writeInt(0);              // exp
            o.writeInt(100 * h.level);  // exp for the next level
            o.writeByte(h.level);
            o.writeByte(h.satiety);
            o.writeByte(1);             // tier
            o.writeShort(h.speed);
            o.writeUTF(h.name + "，性情温顺。");
            o.writeByte(h.fostered ? 1 : 0);
            o.writeUTF("horse");
            o.writeByte(0);
            writeAttributes(o, h);
            for (int i = 0; i < 5; i++) {
                writeGear(o, h.gear[i], i);
            }
            writeTalents(o, h, true);
        }
        session.send(1026, m.buf);
    }

    /** Attributes 2, 4, 6, 8 (flags 0x0F, GameItemManager.readAttributeMap): the horse's, plus its gear's. */
    private static void writeAttributes(DataOutputStream o, Horse h) throws IOException {
        int bonus = 0;
        for (Items.Thing g : h.gear) {
            bonus += g == null ? 0 : g.armor;
        }
        o.writeShort(0x0F);
        for (int base : new int[] {10, 8, 6, 4}) {
            o.writeShort(base * h.level + bonus);
        }
    }

    /** A gear slot as HorseManager.readHorse reads it: int code (0 empty), then the item. */
    private static void writeGear(DataOutputStream o, Items.Thing g, int slot) throws IOException {
        o.writeInt(g == null ? 0 : g.code);
        if (g == null) {
            return;
        }
        o.writeByte(g.type);
        o.writeInt(g.id);
        o.writeUTF(g.name);
        o.writeByte(g.index);
        o.writeByte(g.bound ? 1 : 0);
        o.writeShort(g.durability);
        o.writeByte(g.tradable ? 1 : 0);
        o.writeByte(g.rarity);
        o.writeByte(slot);
        o.writeByte(g.subType);
        o.writeByte(g.stackLimit);
        o.writeUTF(g.description);
        o.writeByte(g.tier);
        Items.writeDetails(o, g);
    }

    /** The innate talent (when asked), then the trained ones: byte 5, 5 × (byte 0 empty / 1, talent, byte locked). */
    private static void writeTalents(DataOutputStream o, Horse h, boolean innate) throws IOException {
        if (innate) {
            o.writeByte(1);
            writeTalent(o, 200 + h.innate, INNATE[h.innate]);
        }
        o.writeByte(h.talents.length);
        for (int i = 0; i < h.talents.length; i++) {
            o.writeByte(h.talents[i] < 0 ? 0 : 1);
            if (h.talents[i] >= 0) {
                writeTalent(o, 100 + h.talents[i], TALENTS[h.talents[i]]);
                o.writeByte(h.locked[i]);
            }
        }
    }

    /** int id << 16 | icon << 8 | level 1, UTF name, UTF text. */
    private static void writeTalent(DataOutputStream o, int id, String[] talent) throws IOException {
        o.writeInt(id << 16 | id % 100 << 8 | 1);
        o.writeUTF(talent[0]);
        o.writeUTF(talent[1]);
    }

    /** 1000 int horse → 1005 (int horse, its talents) and 307, or -500 fostered, 1028 too hungry. */
    private void ride(StandInServer.Session session, StandInServer.Role r, State s, int horseId) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null) {
            StandInServer.sendEvent(session, -510);
        } else if (h.fostered) {
            StandInServer.sendEvent(session, -500);
        } else if (h.satiety < 11) {
            session.send(1028, new StandInServer.Msg().buf);
        } else {
            s.mountId = h.id;
            StandInServer.Msg m = new StandInServer.Msg();
            m.out.writeInt(h.id);
            writeTalents(m.out, h, true);
            session.send(1005, m.buf);
            sendStats(session, r, s);
        }
    }

    /** 1050 int horse → 1060 (int horse, byte satiety) and 1130 field 98; -440 without fodder. */
    private void feed(StandInServer.Session session, State s, int horseId) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null) {
            StandInServer.sendEvent(session, -510);
            return;
        }
        if (!items().take(session, Items.FODDER, 1)) {
            StandInServer.sendEvent(session, -440);
            return;
        }
        h.satiety = Math.min(100, h.satiety + 30);
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(98);
        m.out.writeInt(h.id);
        m.out.writeInt(0);
        m.out.writeInt(h.satiety);
        session.send(1130, m.buf);
        m = new StandInServer.Msg();
        m.out.writeInt(h.id);
        m.out.writeByte(h.satiety);
        session.send(1060, m.buf);
    }

    /** 1070 int horse, byte hours → 1080 (int horse, byte 1); -520 too few 寄养符, one per hour. */
    private void foster(StandInServer.Session session, State s, int horseId, int hours) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null || h.id == s.mountId) {
            StandInServer.sendEvent(session, -510);
            return;
        }
        if (hours <= 0 || !items().take(session, Items.FOSTER, hours)) {
            StandInServer.sendEvent(session, -520);
            return;
        }
        h.fostered = true;
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(h.id);
        m.out.writeByte(1);
        session.send(1080, m.buf);
    }

    /** 1083 int horse → 1085 (int horse, byte 0): fostering ends early. */
    private void pickUp(StandInServer.Session session, State s, int horseId) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null || !h.fostered) {
            return;
        }
        h.fostered = false;
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(h.id);
        m.out.writeByte(0);
        session.send(1085, m.buf);
    }

    /** 1090 int horse → 1100 int horse; -550 ridden, -560 fostered. */
    private void release(StandInServer.Session session, State s, int horseId) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null) {
            StandInServer.sendEvent(session, -510);
        } else if (h.id == s.mountId) {
            StandInServer.sendEvent(session, -550);
        } else if (h.fostered) {
            StandInServer.sendEvent(session, -560);
        } else {
            s.horses.remove(h);
            StandInServer.Msg m = new StandInServer.Msg();
            m.out.writeInt(h.id);
            session.send(1100, m.buf);
        }
    }

    /** 1046 int horse, byte slot, byte locked now → 1048 (int horse, byte slot, byte locked); locking takes a 凝心散 (-490). */
    private void lockHorseSkill(StandInServer.Session session, State s, int horseId, int slot, int locked)
            throws IOException {
        Horse h = s.horse(horseId);
        if (h == null || slot < 0 || slot >= 5 || h.talents[slot] < 0) {
            return;
        }
        if (locked != 1 && !items().take(session, Items.TALENT_LOCK, 1)) {
            StandInServer.sendEvent(session, -490);
            return;
        }
        h.locked[slot] = (byte) (locked == 1 ? 0 : 1);
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(h.id);
        m.out.writeByte(slot);
        m.out.writeByte(h.locked[slot]);
        session.send(1048, m.buf);
    }

    /** 1042 int horse → 1044 (int horse, the trained talents): each unlocked one drawn anew, for a 天命丸 (-480). */
    private void resetTalents(StandInServer.Session session, State s, int horseId) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null) {
            StandInServer.sendEvent(session, -510);
            return;
        }
        if (!items().take(session, Items.TALENT_RESET, 1)) {
            StandInServer.sendEvent(session, -480);
            return;
        }
        for (int i = 0; i < h.talents.length; i++) {
            if (h.talents[i] >= 0 && h.locked[i] == 0) {
                List<Integer> free = new ArrayList<>();
                for (int t = 0; t < TALENTS.length; t++) {
                    boolean taken = false;
                    for (int k : h.talents) {
                        taken |= k == t;
                    }
                    if (!taken) {
                        free.add(t);
                    }
                }
                h.talents[i] = free.get(random.nextInt(free.size()));
            }
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(h.id);
        writeTalents(m.out, h, false);
        session.send(1044, m.buf);
    }

    /** 1032 int horse, byte bag slot: the gear goes on (what was in its slot back into the bag) → 1036. */
    private void gearOn(StandInServer.Session session, State s, int horseId, int slot) throws IOException {
        Horse h = s.horse(horseId);
        Items.Thing g = h == null ? null : items().takeGear(session, slot);
        if (g == null) {
            StandInServer.sendEvent(session, -510);
            return;
        }
        int pos = g.equipType - 11;
        Items.Thing old = h.gear[pos];
        h.gear[pos] = g;
        if (old != null) {
            items().put(session, old); // there is room: the new gear's cell is free
        }
        sendGear(session, h, pos);
    }

    /** 1038 int horse, byte gear slot: the gear into the bag's first free cell → 1036; -320 when the bag is full. */
    private void gearOff(StandInServer.Session session, State s, int horseId, int pos) throws IOException {
        Horse h = s.horse(horseId);
        if (h == null || pos < 0 || pos >= h.gear.length || h.gear[pos] == null) {
            return;
        }
        if (!items().put(session, h.gear[pos])) {
            StandInServer.sendEvent(session, -320);
            return;
        }
        h.gear[pos] = null;
        sendGear(session, h, pos);
    }

    /** 1036: int horse, int gear code (0 none), byte gear slot, the horse's attributes. */
    private static void sendGear(StandInServer.Session session, Horse h, int pos) throws IOException {
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeInt(h.id);
        m.out.writeInt(h.gear[pos] == null ? 0 : h.gear[pos].code);
        m.out.writeByte(pos);
        writeAttributes(m.out, h);
        session.send(1036, m.buf);
    }
}
