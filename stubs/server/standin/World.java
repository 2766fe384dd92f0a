// A stand-in for the game's server, which can't be had: the objects on the maps (NPCs, a monster,
// doors, a gather object, other players), walking and paths, NPC talk and services, quests, the
// teleport station and the default attack.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The world part of the stand-in. Ids and layouts as in README "Protocol notes" (world objects)
 * and the client code. State kept in memory: the objects of each map (monster hp, position), each
 * role's quests.
 */
final class World implements Part {
    /** The second map, behind the door of the first. */
    static final int FIELD_MAP = 0x200;
    static final String FIELD_MAP_NAME = "落霞坡";

    /** Quest ids: a greeting quest done at once, and a hunt quest done by killing the wolf. */
    static final int QUEST_GREET = 501, QUEST_HUNT = 502;
    /** Talk tree ids: the elder's, the storage keeper's; 1256 and 790 are the client's heal and repair. */
    static final int TALK_ELDER = 2001, TALK_HEAL = 1256, TALK_REPAIR = 790, TALK_STORAGE = 2002;

    /** Quest states as the client knows them. */
    static final byte AVAILABLE = -126, ACTIVE = -125, COMPLETE = -123, DONE = -122;

    /** Object kinds of message 11. */
    static final byte PLAYER = 1, NPC = 2, GATHER = 3, DOOR = 4;

    static final class Obj {
        byte kind;
        int id, map;
        String name;
        short x, y, homeX, homeY;
        short model;
        int camp;               // 3 friendly NPC, 1 hostile monster
        int template;
        int level = 1, hp = 100, maxHp = 100;
        String greeting = "", message = "";
        boolean station, auction;
        int[] questsGiven = {}, questsTaken = {}, talkIds = {}, shops = {};
        // door: where it leads
        int toMap;
        short toX, toY;
        String toName;
        // gather object: how long gathering takes, in ms (the client's progress bar)
        int gatherMs;
    }

    static final class Quest {
        int id, giver, taker, level;
        String name, done, offer, progress;
        int[] route = {};        // object ids for auto-walk
        String[] routeNames = {};
        int killTarget;          // template id of the monster to kill, 0 = done on accept
        int[] rewards = {};      // optional rewards, one to choose: item id, count, ...
    }

    static final class Station {
        String name;
        int map;
        String mapName;
        short x, y;
        int price, level;
    }

    private final StandInServer server;
    final List<Obj> objects = new ArrayList<>();
    final Map<Integer, Quest> quests = new HashMap<>();
    final List<Station> stations = new ArrayList<>();
    /** Quest state per role. */
    final Map<StandInServer.Role, Map<Integer, Byte>> questState = new HashMap<>();
    /** Sessions whose client has loaded its map (16) and so sees the objects on it. */
    final List<StandInServer.Session> present = new ArrayList<>();
    /** The gathering each session has under way (40, until done or 41). */
    final Map<StandInServer.Session, Obj> gathering = new HashMap<>();

    World(StandInServer server) {
        this.server = server;
        Obj elder = npc(70001, StandInServer.START_MAP, "村长", 300, 200, 1);
        elder.greeting = "年轻人，村外的野狼越来越多了。";
        elder.message = "新手村村长";
        elder.station = true;
        elder.questsGiven = new int[] {QUEST_GREET, QUEST_HUNT};
        elder.questsTaken = new int[] {QUEST_GREET, QUEST_HUNT};
        elder.talkIds = new int[] {TALK_ELDER};
        Obj healer = npc(70002, StandInServer.START_MAP, "医师", 500, 150, 2);
        healer.greeting = "受伤了就来找我。";
        healer.talkIds = new int[] {TALK_HEAL};
        Obj wolf = npc(70003, StandInServer.START_MAP, "野狼", 600, 330, 10);
        wolf.camp = 1;
        wolf.model = 2;
        wolf.hp = wolf.maxHp = 30;
        Obj door = add(DOOR, 70004, StandInServer.START_MAP, "去" + FIELD_MAP_NAME, 780, 240);
        door.model = 3;
        door.toMap = FIELD_MAP;
        door.toName = FIELD_MAP_NAME;
        door.toX = 100;
        door.toY = 240;
        Obj herb = add(GATHER, 70005, StandInServer.START_MAP, "草药", 200, 400);
        herb.model = 4;
        herb.gatherMs = 2000;
        Obj back = add(DOOR, 70006, FIELD_MAP, "回" + StandInServer.START_MAP_NAME, 20, 240);
        back.model = 3;
        back.toMap = StandInServer.START_MAP;
        back.toName = StandInServer.START_MAP_NAME;
        back.toX = 700;
        back.toY = 240;
        Obj guard = npc(70007, FIELD_MAP, "守卫", 400, 240, 3);
        guard.greeting = "要回村子吗？";
        guard.station = true;
        // the village's services, an NPC each: shop, repair, storage, auction house
        Obj merchant = npc(70011, StandInServer.START_MAP, "商人", 180, 260, 21);
        merchant.greeting = "药品、杂货、兵器、护甲，应有尽有。";
        merchant.shops = new int[] {1, 2};
        Obj smith = npc(70012, StandInServer.START_MAP, "铁匠", 100, 160, 22);
        smith.greeting = "装备坏了？我来修。";
        smith.talkIds = new int[] {TALK_REPAIR};
        Obj keeper = npc(70013, StandInServer.START_MAP, "仓库管理员", 400, 400, 23);
        keeper.greeting = "东西放在我这里，随时来取。";
        keeper.talkIds = new int[] {TALK_STORAGE};
        Obj auctioneer = npc(70014, StandInServer.START_MAP, "拍卖师", 620, 230, 24);
        auctioneer.greeting = "买卖珍品，就来拍卖行。";
        auctioneer.auction = true;

        Quest greet = quest(QUEST_GREET, "拜见村长", 70001, 70001, 1);
        greet.offer = "去和村长打个招呼吧。";
        greet.progress = "和村长打个招呼。";
        greet.done = "村长很高兴见到你。";
        greet.rewards = new int[] {Items.POTION, 3, Items.SCROLL, 2};
        Quest hunt = quest(QUEST_HUNT, "清理野狼", 70001, 70001, 2);
        hunt.offer = "村外有一只野狼，去把它赶走。";
        hunt.progress = "打败村外的野狼。";
        hunt.done = "干得好，村子安全了。";
        hunt.killTarget = 10;
        hunt.route = new int[] {70003};
        hunt.routeNames = new String[] {"野狼"};

        station("新手村广场", StandInServer.START_MAP, StandInServer.START_MAP_NAME, 400, 300, 10, 1);
        station(FIELD_MAP_NAME, FIELD_MAP, FIELD_MAP_NAME, 400, 320, 50, 1);
        station(FIELD_MAP_NAME + "山顶", FIELD_MAP, FIELD_MAP_NAME, 650, 120, 200, 5);
    }

    private Obj add(byte kind, int id, int map, String name, int x, int y) {
        Obj o = new Obj();
        o.kind = kind;
        o.id = id;
        o.map = map;
        o.name = name;
        o.x = o.homeX = (short) x;
        o.y = o.homeY = (short) y;
        o.camp = 3;
        o.model = 1;
        objects.add(o);
        return o;
    }

    private Obj npc(int id, int map, String name, int x, int y, int template) {
        Obj o = add(NPC, id, map, name, x, y);
        o.template = template;
        return o;
    }

    private Quest quest(int id, String name, int giver, int taker, int level) {
        Quest q = new Quest();
        q.id = id;
        q.name = name;
        q.giver = giver;
        q.taker = taker;
        q.level = level;
        quests.put(id, q);
        return q;
    }

    private void station(String name, int map, String mapName, int x, int y, int price, int level) {
        Station s = new Station();
        s.price = price;
        s.level = level;
        s.name = name;
        s.map = map;
        s.mapName = mapName;
        s.x = (short) x;
        s.y = (short) y;
        stations.add(s);
    }

    Obj find(int id) {
        for (Obj o : objects) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    private Map<Integer, Byte> questsOf(StandInServer.Role role) {
        return questState.computeIfAbsent(role, r -> new HashMap<>());
    }

    byte state(StandInServer.Role role, int questId) {
        return questsOf(role).getOrDefault(questId, AVAILABLE);
    }

    /** After 305: 95 byte n, n × task record, the role's quests accepted and not handed in. */
    @Override
    public void entered(StandInServer.Session s) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        List<Quest> open = new ArrayList<>();
        synchronized (this) {
            for (Quest q : quests.values()) {
                byte st = state(s.role, q.id);
                if (st == ACTIVE || st == COMPLETE) {
                    open.add(q);
                }
            }
            r.out.writeByte(open.size());
            for (Quest q : open) {
                writeQuest(r.out, q, state(s.role, q.id));
            }
        }
        s.send(95, r.buf);
    }

    @Override
    public boolean handle(StandInServer.Session s, short id, DataInputStream in) throws IOException {
        if (s.role == null) {
            return false;
        }
        switch (id) {
            case 16: // the map is loaded: show its objects, and this player to the others there
                in.readInt();
                enterMap(s);
                return true;
            case 27: // position report
                moved(s, in.readShort(), in.readShort());
                return true;
            case 56: // an auto path was cut short
                return true;
            case 13: // auto-walk to an object
                path(s, in.readInt());
                return true;
            case 310: // stepped into a door
                door(s, in.readInt());
                return true;
            case 73: { // a model (kind 2) for the objects, a horse (5) or an equipment pack (7)
                in.mark(8);
                byte kind = in.readByte();
                if (kind == 5 || kind == 7) {
                    blank(s, kind, in.readUTF());
                    return true;
                }
                if (kind != 2) {
                    in.reset(); // other kinds are left to the other parts
                    return false;
                }
                model(s, in.readShort());
                return true;
            }
            case 750: { // an NPC's talk trees
                int n = in.readByte();
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    ids.add(in.readInt());
                }
                talkTrees(s, ids);
                return true;
            }
            case 760:
                talk(s, in.readInt(), in.readInt());
                return true;
            case 81: { // quest records
                int n = in.readByte();
                StandInServer.Msg r = new StandInServer.Msg();
                List<Quest> found = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    Quest q = quests.get(in.readInt());
                    if (q != null) {
                        found.add(q);
                    }
                }
                r.out.writeByte(found.size());
                for (Quest q : found) {
                    writeQuest(r.out, q, state(s.role, q.id));
                }
                s.send(82, r.buf);
                return true;
            }
            case 83:
                accept(s, in.readInt());
                return true;
            case 86:
                submit(s, in.readInt(), in.readByte());
                return true;
            case 92: { // abandon
                int q = in.readInt();
                synchronized (this) {
                    byte st = state(s.role, q);
                    if (st == ACTIVE || st == COMPLETE) {
                        questsOf(s.role).put(q, AVAILABLE);
                    }
                }
                return true;
            }
            case 790:
                stationList(s, in.readInt());
                return true;
            case 793:
                teleport(s, in.readInt(), in.readByte());
                return true;
            case 21:
                attack(s, in.readInt(), in.readShort());
                return true;
            case 40:
                gather(s, in.readInt());
                return true;
            case 41: // the player moved: the gathering (or a cast) stops
                synchronized (this) {
                    gathering.remove(s);
                }
                return true;
            default:
                return false;
        }
    }

    // ---- objects on the map -------------------------------------------------------------

    private void enterMap(StandInServer.Session s) throws IOException {
        purge();
        List<StandInServer.Session> others = new ArrayList<>();
        StandInServer.Msg r = new StandInServer.Msg();
        synchronized (this) {
            present.remove(s);
            List<Obj> here = new ArrayList<>();
            for (Obj o : objects) {
                if (o.map == s.role.mapId && o.hp > 0) {
                    here.add(o);
                }
            }
            for (StandInServer.Session o : present) {
                if (o.role != null && o.role.mapId == s.role.mapId) {
                    others.add(o);
                }
            }
            present.add(s);
            r.out.writeShort(here.size() + others.size());
            for (Obj o : here) {
                writeObject(r.out, o, s.role);
            }
            for (StandInServer.Session o : others) {
                writePlayer(r.out, o);
            }
        }
        s.send(11, r.buf);
        StandInServer.Msg me = new StandInServer.Msg();
        me.out.writeShort(1);
        writePlayer(me.out, s);
        for (StandInServer.Session o : others) {
            try {
                o.send(11, me.buf);
            } catch (IOException e) {
                // gone
            }
        }
    }

    /** Sends to every other present session on the map. */
    private void toMap(int map, StandInServer.Session except, int id, StandInServer.Msg m) throws IOException {
        List<StandInServer.Session> to = new ArrayList<>();
        synchronized (this) {
            for (StandInServer.Session o : present) {
                if (o != except && o.role != null && o.role.mapId == map) {
                    to.add(o);
                }
            }
        }
        for (StandInServer.Session o : to) {
            try {
                o.send(id, m.buf);
            } catch (IOException e) {
                // that connection is gone; it leaves with the next purge
            }
        }
    }

    /** Sessions closed since they entered leave their maps: the others there see them go (18). */
    private void purge() throws IOException {
        List<StandInServer.Session> gone = new ArrayList<>();
        synchronized (server.sessions) {
            synchronized (this) {
                for (StandInServer.Session o : present) {
                    if (!server.sessions.contains(o)) {
                        gone.add(o);
                    }
                }
            }
        }
        for (StandInServer.Session o : gone) {
            leaveMap(o);
        }
    }

    private void moved(StandInServer.Session s, short x, short y) throws IOException {
        purge();
        s.role.x = x;
        s.role.y = y;
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(1);
        m.out.writeInt(s.objectId);
        m.out.writeShort(x);
        m.out.writeShort(y);
        toMap(s.role.mapId, s, 12, m);
    }

    /** The player leaves its map: the others there see it go (18). */
    private void leaveMap(StandInServer.Session s) throws IOException {
        synchronized (this) {
            present.remove(s);
        }
        StandInServer.Msg m = new StandInServer.Msg();
        m.out.writeShort(1);
        m.out.writeInt(s.objectId);
        toMap(s.role.mapId, s, 18, m);
    }

    /**
     * One object of message 11: byte kind, int id, UTF name, short x, short y, short model,
     * int camp, then by kind (README).
     */
    private void writeObject(DataOutputStream o, Obj obj, StandInServer.Role role) throws IOException {
        o.writeByte(obj.kind);
        o.writeInt(obj.id);
        o.writeUTF(obj.name);
        o.writeShort(obj.x);
        o.writeShort(obj.y);
        o.writeShort(obj.model);
        o.writeInt(obj.camp);
        if (obj.kind == NPC) {
            o.writeInt(obj.template);
            o.writeInt(obj.level);
            o.writeInt(obj.hp);
            o.writeInt(obj.maxHp);
            o.writeInt(0);
            o.writeInt(0);
            o.writeByte(0);
            o.writeByte(0);
            o.writeUTF(obj.greeting);
            o.writeUTF(obj.message);
            o.writeInt(0);
            o.writeByte((obj.station ? 1 : 0) | (obj.auction ? 2 : 0));
            List<Integer> given = new ArrayList<>();
            List<Integer> taken = new ArrayList<>();
            for (int q : obj.questsGiven) {
                if (state(role, q) != DONE) {
                    given.add(q);
                }
            }
            for (int q : obj.questsTaken) {
                if (state(role, q) != DONE) {
                    taken.add(q); // the client lists only those in progress or done
                }
            }
            ids(o, given);
            ids(o, taken);
            ids(o, toList(obj.talkIds));
            ids(o, toList(obj.shops));
        } else if (obj.kind == GATHER) {
            o.writeByte(0); // shown without a quest
            o.writeInt(obj.gatherMs);
        }
    }

    private static List<Integer> toList(int[] a) {
        List<Integer> l = new ArrayList<>();
        for (int i : a) {
            l.add(i);
        }
        return l;
    }

    private static void ids(DataOutputStream o, List<Integer> ids) throws IOException {
        o.writeByte(ids.size());
        for (int i : ids) {
            o.writeInt(i);
        }
    }

    private void writePlayer(DataOutputStream o, StandInServer.Session s) throws IOException {
        StandInServer.Role r = s.role;
        o.writeByte(PLAYER);
        o.writeInt(s.objectId);
        o.writeUTF(r.name);
        o.writeShort(r.x);
        o.writeShort(r.y);
        o.writeShort(5);
        o.writeInt(0);           // the local player's camp: friendly
        o.writeInt(r.id);        // role id (accountId)
        o.writeInt(r.level);
        o.writeInt(100);
        o.writeInt(100);
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(r.race);
        o.writeByte(r.profession);
        o.writeByte(r.gender);
        o.writeUTF("");
        o.writeByte(0);
    }

    // ---- models -------------------------------------------------------------------------

    /**
     * 74 subtype 2 for model {@code id}: the sheet first (int MIN_VALUE, UTF name, int len,
     * .blz), then the .mdl, one coloured box of 32 x 48 over the object's feet and 15 one-frame
     * animations (the avatar states).
     */
    private void model(StandInServer.Session s, short id) throws IOException {
        Color c = switch (id) {
            case 2 -> new Color(200, 40, 40);
            case 3 -> new Color(40, 200, 80);
            case 4 -> new Color(140, 100, 40);
            case 5 -> new Color(60, 180, 220);
            default -> new Color(230, 200, 60);
        };
        int w = 32, h = id == 3 ? 32 : 48;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteArrayOutputStream blz = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(blz);
        b.write(new byte[] {0, 0, 9, 0, 1});
        b.writeShort(png.size());
        png.writeTo(b);
        String sheet = "w" + id + ".blz";
        ByteArrayOutputStream mdl = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(mdl);
        m.writeByte(0);
        m.writeByte(1);
        m.writeUTF(sheet);
        m.writeByte(1);          // one bone
        m.writeByte(0x60);
        m.writeByte(1);          // one part: the box, centred on x, standing on y
        m.writeInt((-w / 2) << 16 | (-h & 0xFFFF));
        m.writeByte(0);
        m.writeByte(0);
        m.writeByte(0);
        m.writeByte(15);
        for (int i = 0; i < 15; i++) {
            m.write(new byte[] {1, 0x00, 0x40, 0});
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(2);
        r.out.writeShort(id);
        r.out.writeInt(Integer.MIN_VALUE);
        r.out.writeUTF(sheet);
        r.out.writeInt(blz.size());
        blz.writeTo(r.out);
        r.out.writeInt(mdl.size());
        mdl.writeTo(r.out);
        s.send(74, r.buf);
    }

    /**
     * 74 subtype 5 / 7 for a named figure, blank: a horse (.hmb: no sheets, a model of one empty
     * bone and two animations, main index 0) or an equipment pack (.pe: one entry for the body part
     * the name's prefix gives, an empty model, no sheets, and a table that draws nothing).
     */
    private void blank(StandInServer.Session s, byte kind, String name) throws IOException {
        int anims = kind == 5 ? 2 : 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (kind == 5) {
            data.write(0);
        } else {
            int slot = Arrays.asList("KJ", "TB", "", "YF", "", "SW", "PF", "", "", "KZ")
                    .indexOf(name.substring(1, 3));
            data.write(new byte[] {1, (byte) (slot < 0 ? 7 : slot)}); // 7: the weapons (DONNN ...)
        }
        data.write(new byte[] {0, 0, 1, 0, (byte) anims});
        for (int i = 0; i < anims; i++) {
            data.write(new byte[] {1, 0x00, 0x40, 0});
        }
        data.write(kind == 5 ? new byte[] {0} : new byte[] {1, -1});
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeByte(kind);
        r.out.writeUTF(name);
        r.out.writeInt(data.size());
        data.writeTo(r.out);
        s.send(74, r.buf);
    }

    // ---- walking --------------------------------------------------------------------------

    /**
     * 13 target id (an object, or a player's object id) → 14: short n, n × (short x, short y),
     * byte 0; -70 when it is not on the map.
     */
    private void path(StandInServer.Session s, int target) throws IOException {
        purge();
        int tx = 0, ty = 0;
        boolean found = false;
        synchronized (this) {
            Obj o = find(target);
            if (o != null && o.map == s.role.mapId) {
                found = true;
                tx = o.x;
                ty = o.y;
            }
            for (StandInServer.Session p : present) {
                if (p.objectId == target && p.role.mapId == s.role.mapId) {
                    found = true;
                    tx = p.role.x;
                    ty = p.role.y;
                }
            }
        }
        if (!found) {
            StandInServer.sendEvent(s, -70);
            return;
        }
        int x0 = s.role.x, y0 = s.role.y;
        double dx = tx - x0, dy = ty - y0;
        double len = Math.sqrt(dx * dx + dy * dy);
        double walk = Math.max(0, len - 25);
        int steps = Math.max(1, (int) Math.ceil(walk / 40));
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeShort(steps);
        for (int i = 1; i <= steps; i++) {
            double f = len == 0 ? 0 : walk * i / steps / len;
            r.out.writeShort((int) Math.round(x0 + dx * f));
            r.out.writeShort((int) Math.round(y0 + dy * f));
        }
        r.out.writeByte(0);
        s.send(14, r.buf);
    }

    /** 310 door id → 311: int mapId, UTF name, short x, short y, UTF hint, UTF hint; or -1, UTF text. */
    private void door(StandInServer.Session s, int doorId) throws IOException {
        Obj d;
        synchronized (this) {
            d = find(doorId);
        }
        StandInServer.Msg r = new StandInServer.Msg();
        if (d == null || d.kind != DOOR || d.map != s.role.mapId) {
            r.out.writeInt(-1);
            r.out.writeUTF("此门不通");
            s.send(311, r.buf);
            return;
        }
        leaveMap(s);
        s.role.mapId = d.toMap;
        s.role.x = d.toX;
        s.role.y = d.toY;
        r.out.writeInt(d.toMap);
        r.out.writeUTF(d.toName);
        r.out.writeShort(d.toX);
        r.out.writeShort(d.toY);
        r.out.writeUTF("前往" + d.toName);
        r.out.writeUTF("");
        s.send(311, r.buf);
    }

    // ---- NPC talk -------------------------------------------------------------------------

    /**
     * 750 → 751: the talk trees (TreeNode: UTF name, int id, UTF text, byte flags|children). A
     * root leaf 790 is the client's repair service; the storage tree's node asks for 882 (760).
     */
    private void talkTrees(StandInServer.Session s, List<Integer> ids) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        ids.retainAll(List.of(TALK_ELDER, TALK_REPAIR, TALK_STORAGE));
        r.out.writeByte(ids.size());
        for (int id : ids) {
            if (id == TALK_ELDER) {
                node(r.out, "闲聊", TALK_ELDER, "有什么想问的？", 0, 2);
                node(r.out, "打听野狼", 1, "野狼就在村子东边。", 0x80 | 0x40, 0);
                node(r.out, "打听驿站", 2, "找我就能去别的地方。", 0x80 | 0x40, 0);
            } else if (id == TALK_REPAIR) {
                node(r.out, "修理装备", TALK_REPAIR, "", 0x40, 0);
            } else {
                node(r.out, "仓库", TALK_STORAGE, "要存取物品吗？", 0, 1);
                node(r.out, "打开仓库", 1, "", 0x80 | 0x40, 0);
            }
        }
        s.send(751, r.buf);
    }

    private static void node(DataOutputStream o, String name, int id, String text, int flags, int children)
            throws IOException {
        o.writeUTF(name);
        o.writeInt(id);
        o.writeUTF(text);
        o.writeByte(flags | children);
    }

    /** 760 root id, node id (1256: heal, then the NPC id) → 94 hp, or 430 with the answer. */
    private void talk(StandInServer.Session s, int root, int node) throws IOException {
        if (root == TALK_HEAL) {
            server.part(Hero.class).heal(s);
            return;
        }
        if (root == TALK_STORAGE) { // the storage service opens the storage screen
            s.send(882, new StandInServer.Msg().buf);
            return;
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeUTF("村长");
        r.out.writeUTF(node == 1 ? "野狼就在村子东边，小心。" : "驿站可以带你去落霞坡。");
        s.send(430, r.buf);
    }

    /** 94: short field, int target (0 = the player), int delta, int value. */
    private static void sync(StandInServer.Session s, int field, int target, int delta, int value) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeShort(field);
        r.out.writeInt(target);
        r.out.writeInt(delta);
        r.out.writeInt(value);
        s.send(94, r.buf);
    }

    // ---- quests ---------------------------------------------------------------------------

    /** A task record as TaskManager.readTask reads it. */
    private void writeQuest(DataOutputStream o, Quest q, byte state) throws IOException {
        o.writeInt(q.id);
        o.writeUTF(q.name);
        o.writeUTF(q.done);
        o.writeUTF(q.offer);
        o.writeUTF(q.progress);
        o.writeUTF(q.progress);
        o.writeInt(q.giver);
        o.writeInt(q.taker);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(q.level);
        o.writeByte(state);
        o.writeInt(q.level);     // level
        o.writeInt(0);           // cooldown
        o.writeByte(0);          // no required items
        o.writeByte(q.rewards.length / 2); // optional rewards: type, stackable, icon, count, id, rarity
        for (int i = 0; i < q.rewards.length; i += 2) {
            Items.Thing t = Items.CATALOGUE.get(q.rewards[i]);
            o.writeByte(t.type);
            o.writeByte(t.usageType == 5 ? 1 : 0);
            o.writeByte(t.index);
            o.writeInt(q.rewards[i + 1]);
            o.writeInt(t.id);
            o.writeByte(t.rarity);
        }
        o.writeByte(0);          // no counters
        o.writeByte(q.route.length);
        for (int i = 0; i < q.route.length; i++) {
            o.writeInt(q.route[i]);
            o.writeUTF(q.routeNames[i]);
        }
        o.writeByte(0);          // tier 0: once only
        o.writeByte(q.route.length > 0 ? 1 : 0); // when done, offer to walk back to the taker
    }

    /** 83 quest id → 84 id, byte 1 ok / 0; a quest with nothing to do completes at once (85). */
    private void accept(StandInServer.Session s, int questId) throws IOException {
        Quest q = quests.get(questId);
        boolean ok;
        synchronized (this) {
            ok = q != null && state(s.role, questId) == AVAILABLE;
            if (ok) {
                questsOf(s.role).put(questId, q.killTarget == 0 ? COMPLETE : ACTIVE);
            }
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(questId);
        r.out.writeByte(ok ? 1 : 0);
        s.send(84, r.buf);
        if (ok && q.killTarget == 0) {
            completed(s, q);
        }
    }

    /** 85: int id, byte kind, int counter, byte -123 (done). */
    private static void completed(StandInServer.Session s, Quest q) throws IOException {
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(q.id);
        r.out.writeByte(0);
        r.out.writeInt(0);
        r.out.writeByte(COMPLETE);
        s.send(85, r.buf);
    }

    /** 86 quest id, byte reward (the optional one chosen) → 87 id, byte 1 and no follow-ups; or 0. */
    private void submit(StandInServer.Session s, int questId, int reward) throws IOException {
        boolean ok;
        Quest q = quests.get(questId);
        synchronized (this) {
            ok = state(s.role, questId) == COMPLETE
                    && (q.rewards.length == 0 || reward >= 0 && reward < q.rewards.length / 2);
            if (ok) {
                questsOf(s.role).put(questId, DONE);
            }
        }
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(questId);
        r.out.writeByte(ok ? 1 : 0);
        if (ok) {
            r.out.writeByte(0);
        }
        s.send(87, r.buf);
        if (ok) {
            server.part(Hero.class).questDone(s, q.level); // the reward: experience
            if (q.rewards.length > 0) { // and the optional reward chosen
                server.part(Items.class).give(s.role.name, q.rewards[reward * 2], q.rewards[reward * 2 + 1]);
            }
        }
    }

    // ---- teleport station -----------------------------------------------------------------

    /** 790 npc id → 791: byte n, n × (UTF name, short price, short level): the client's x, y. */
    private void stationList(StandInServer.Session s, int npcId) throws IOException {
        Obj npc;
        synchronized (this) {
            npc = find(npcId);
        }
        StandInServer.Msg r = new StandInServer.Msg();
        if (npc == null || !npc.station) {
            r.out.writeByte(0);
        } else {
            r.out.writeByte(stations.size());
            for (Station st : stations) {
                r.out.writeUTF(st.name);
                r.out.writeShort(st.price);
                r.out.writeShort(st.level);
            }
        }
        s.send(791, r.buf);
    }

    /**
     * 793 npc id, byte index → event -930 below the station's level, -920 short of its price;
     * else the price is paid (94), 794 (close), then 312: int mapId, UTF name, short x, short y.
     */
    private void teleport(StandInServer.Session s, int npcId, int index) throws IOException {
        Obj npc;
        synchronized (this) {
            npc = find(npcId);
        }
        if (npc == null || !npc.station || index < 0 || index >= stations.size()) {
            return;
        }
        Station st = stations.get(index);
        if (s.role.level < st.level) {
            StandInServer.sendEvent(s, -930);
            return;
        }
        Items.Stock money = server.part(Items.class).stock(s.role);
        synchronized (money) {
            if (money.gold < st.price) {
                StandInServer.sendEvent(s, -920);
                return;
            }
            money.gold -= st.price;
            sync(s, Items.FIELD_GOLD, 0, -st.price, money.gold);
        }
        s.send(794, new StandInServer.Msg().buf);
        leaveMap(s);
        s.role.mapId = st.map;
        s.role.x = st.x;
        s.role.y = st.y;
        StandInServer.Msg r = new StandInServer.Msg();
        r.out.writeInt(st.map);
        r.out.writeUTF(st.mapName);
        r.out.writeShort(st.x);
        r.out.writeShort(st.y);
        s.send(312, r.buf);
    }

    // ---- gathering ------------------------------------------------------------------------

    /**
     * 40 object id: the player gathers; unless 41 comes first, after the object's time a
     * 金创药 goes into the bag (through the items part: 96).
     */
    private void gather(StandInServer.Session s, int objectId) {
        Obj o;
        synchronized (this) {
            o = find(objectId);
            if (o == null || o.kind != GATHER || o.map != s.role.mapId) {
                return;
            }
            gathering.put(s, o);
        }
        Thread th = new Thread(() -> {
            try {
                Thread.sleep(o.gatherMs);
                boolean done;
                synchronized (this) {
                    done = gathering.remove(s, o);
                }
                Items items = Items.of(server);
                if (done && items != null) {
                    items.give(s.role.name, Items.POTION, 1);
                }
            } catch (InterruptedException | IOException e) {
                // gone
            }
        }, "standin-gather");
        th.setDaemon(true);
        th.start();
    }

    // ---- combat ---------------------------------------------------------------------------

    /**
     * 21 target id, short skill → 10: byte 0, int attacker, int target, int damage, byte -1,
     * byte -1; then 94 (hp) to everyone on the map; a kill completes the hunt quests.
     */
    private void attack(StandInServer.Session s, int targetId, short skill) throws IOException {
        Obj t;
        int damage = 15, left;
        synchronized (this) {
            t = find(targetId);
            if (t == null || t.kind != NPC || t.camp == 3 || t.hp <= 0 || t.map != s.role.mapId) {
                t = null;
                left = 0;
            } else {
                damage = Math.min(damage, t.hp);
                t.hp -= damage;
                left = t.hp;
            }
        }
        StandInServer.Msg r = new StandInServer.Msg();
        if (t == null) {
            r.out.writeByte(11); // immune
            s.send(10, r.buf);
            return;
        }
        r.out.writeByte(0);
        r.out.writeInt(s.objectId);
        r.out.writeInt(t.id);
        r.out.writeInt(damage);
        r.out.writeByte(-1);
        r.out.writeByte(-1);
        s.send(10, r.buf);
        StandInServer.Msg hpMsg = new StandInServer.Msg();
        hpMsg.out.writeShort(10);
        hpMsg.out.writeInt(t.id);
        hpMsg.out.writeInt(-damage);
        hpMsg.out.writeInt(left);
        s.send(94, hpMsg.buf);
        toMap(t.map, s, 94, hpMsg);
        server.part(Hero.class).hit(s, damage, left == 0 ? t.level : 0); // experience, battle figures
        if (left == 0) {
            for (Quest q : quests.values()) {
                boolean done;
                synchronized (this) {
                    done = q.killTarget == t.template && state(s.role, q.id) == ACTIVE;
                    if (done) {
                        questsOf(s.role).put(q.id, COMPLETE);
                    }
                }
                if (done) {
                    completed(s, q);
                }
            }
            respawnLater(t);
        }
    }

    /** The monster comes back at its home point after five seconds. */
    private void respawnLater(Obj t) {
        Thread th = new Thread(() -> {
            try {
                Thread.sleep(5000);
                synchronized (this) {
                    t.hp = t.maxHp;
                    t.x = t.homeX;
                    t.y = t.homeY;
                }
                List<StandInServer.Session> to = new ArrayList<>();
                synchronized (this) {
                    for (StandInServer.Session o : present) {
                        if (o.role != null && o.role.mapId == t.map) {
                            to.add(o);
                        }
                    }
                }
                for (StandInServer.Session o : to) {
                    StandInServer.Msg m = new StandInServer.Msg();
                    m.out.writeShort(1);
                    synchronized (this) {
                        writeObject(m.out, t, o.role);
                    }
                    o.send(11, m.buf);
                }
            } catch (InterruptedException | IOException e) {
                // gone
            }
        }, "standin-respawn");
        th.setDaemon(true);
        th.start();
    }
}
