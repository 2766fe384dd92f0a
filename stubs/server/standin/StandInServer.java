// A stand-in for the game's server, which can't be had: enough of it, kept in memory, for the client's
// jobs "log in / register", "role list, create a role, enter the game" and "load a map and stand on it".
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the client's messages as README "Protocol notes" and the client code lay them out.
 * Client frames: {@code u16 len, i16 id, payload}; server frames: {@code i32 6+len, i16 id, payload}.
 * Messages it does not know are read and dropped.
 *
 * <p>Run: {@code java -cp target/test-classes standin.StandInServer [port]} (default 5001, bound to
 * 127.0.0.1); the client then starts with {@code ./start.sh -Dnox.server=127.0.0.1:5001}. Standard
 * input takes one console command a line ({@link #command}).
 */
public final class StandInServer {
    /** The one game server in the list (10000); its name is what 10001 must ask for. */
    public static final String SERVER_NAME = "standin";
    /** Where new roles start: zone 1, layer 0 (the client reads zone = id >> 8, layer = id & 0xFF). */
    public static final int START_MAP = 0x100;
    static final String START_MAP_NAME = "新手村";

    static final class Role {
        int id;
        String name;
        byte race, gender, profession;
        int level = 1;
        int mapId = START_MAP;
        short x = 400, y = 240;
    }

    static final class Account {
        String password;
        final List<Role> roles = new ArrayList<>();
        int last = -1;
    }

    /** -Dstandin.verbose=true prints every message id in and out. */
    private static final boolean VERBOSE = Boolean.getBoolean("standin.verbose");

    private final ServerSocket socket;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Role> rolesByName = new HashMap<>();
    private int nextRoleId = 1001;
    private int nextObjectId = 50001;
    private int nextSession = 1;
    /** The connections now open, for what one player's action shows the others. */
    final List<Session> sessions = new ArrayList<>();
    /** Every session by the id its 10004 gave, so that 10005 can resume it on a new connection. */
    private final Map<Integer, Session> byId = new HashMap<>();
    /** Answer the messages of the jobs beyond entering the game; asked in this order. */
    private final List<Part> parts = new ArrayList<>();

    /** Binds to 127.0.0.1; port 0 takes a free one (see {@link #port()}). */
    public StandInServer(int port) throws IOException {
        socket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        // parts.add(...) for each job group, one line each
        parts.add(new Hero(this));
        parts.add(new Forge(this)); // before Items: it takes the use (93) of a recipe scroll
        parts.add(new Items(this));
        parts.add(new Social(this));
        parts.add(new Market(this));
        parts.add(new World(this));
    }

    /** The part of the given class, for parts that share state (e.g. Market uses Items' bags). */
    <T extends Part> T part(Class<T> type) {
        for (Part p : parts) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Accepts connections on a daemon thread, one thread per connection. */
    public StandInServer start() {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread c = new Thread(() -> serve(s), "standin-session");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
        StandInServer server = new StandInServer(port).start();
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = console.readLine()) != null; ) {
            System.out.println(server.command(line));
        }
        Thread.currentThread().join(); // no console (input closed): serve on
    }

    /**
     * One console line: what a real server does unasked, through the parts' own methods (README
     * "Stand-ins"). Returns what to print.
     */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        Market market = part(Market.class);
        try {
            switch (w[0]) {
                case "kick": market.kick(w[1]); break;
                case "prompt": market.ask(w[1], rest(line, 2)); break;
                case "form": market.form(w[1], w[2], w[3]); break;
                case "help": market.help(w[1], w[2], rest(line, 3)); break;
                case "board": market.pushBoard(w[1], Short.parseShort(w[2])); break;
                case "roll":
                    return "roll " + market.roll(w[1], Byte.parseByte(w[2]), Byte.parseByte(w[3]),
                            Arrays.copyOfRange(w, 4, w.length));
                case "sell":
                    return "listing " + market.sell(w[1], w[2], Byte.parseByte(w[3]), Byte.parseByte(w[4]),
                            Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]));
                case "battle":
                    List<String> roles = Arrays.asList(w).subList(1, w.length);
                    int dash = roles.contains("-") ? roles.indexOf("-") : roles.size();
                    market.battleReport(roles.subList(0, dash), roles.subList(Math.min(dash + 1, roles.size()), roles.size()));
                    break;
                case "kill": part(Hero.class).kill(w[1]); break;
                case "storage": part(Items.class).openStorage(w[1]); break;
                case "give": part(Items.class).give(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3])); break;
                case "": return "";
                default:
                    return "commands: kick, prompt, form, help, board, roll, sell, battle, kill, storage, give (README)";
            }
            return "ok";
        } catch (IOException | RuntimeException e) {
            return w[0] + ": " + e + " (README lists the commands and their words)";
        }
    }

    /** The text of a line from its n-th word on. */
    private static String rest(String line, int n) {
        return line.trim().split("\\s+", n + 1)[n];
    }

    /** Closes the connection of the role's session, as a dropped network would (10005 resumes it). */
    public void drop(String roleName) throws IOException {
        synchronized (sessions) {
            for (Session x : sessions) {
                if (x.role != null && x.role.name.equals(roleName)) {
                    x.socket.close();
                }
            }
        }
    }

    /** One connection: its session id, its logged-in account and its output. */
    final class Session {
        /** The connection; 10005 moves the session onto a new one. */
        Socket socket;
        DataOutputStream out;
        Account account;
        /** The role in the game, from 305 on, and its object id on the map. */
        Role role;
        int objectId;

        Session(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }

        synchronized void send(int id, ByteArrayOutputStream payload) throws IOException {
            if (VERBOSE) {
                System.out.println("standin -> " + id + " (" + payload.size() + " bytes)");
            }
            out.writeInt(6 + payload.size());
            out.writeShort(id);
            payload.writeTo(out);
            out.flush();
        }
    }

    private void serve(Socket s) {
        Session session = null;
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            session = new Session(s);
            synchronized (sessions) {
                sessions.add(session);
            }
            // Handshake: "69", then u16 40 and forty zeros; the last part reads as a frame of type 0
            // below and is dropped like any unknown message.
            in.readUnsignedByte();
            in.readUnsignedByte();
            Msg push = new Msg();
            synchronized (sessions) {
                byId.put(nextSession, session);
                push.out.writeInt(nextSession++);
            }
            session.send(10004, push.buf);
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                if (frame.length < 2) {
                    continue;
                }
                DataInputStream m = new DataInputStream(new ByteArrayInputStream(frame));
                short id = m.readShort();
                if (VERBOSE) {
                    System.out.println("standin <- " + id + " (" + (frame.length - 2) + " bytes)");
                }
                if (id == 151) {
                    return; // the client says goodbye and closes
                }
                if (id == 10005) {
                    session = resume(session, m.readInt());
                    continue;
                }
                try {
                    handle(session, id, m);
                } catch (EOFException e) {
                    // a shorter message than expected: dropped
                }
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            boolean ended;
            synchronized (sessions) {
                ended = session != null && session.socket == s; // not moved on by 10005
                if (ended) {
                    sessions.remove(session);
                }
            }
            if (ended && session.role != null) {
                connected(session, false);
            }
        }
    }

    /**
     * 10005 session id, sent on a new connection after the old one failed: the session of that id
     * goes on over this connection, with its account, role and object id.
     */
    private Session resume(Session current, int id) throws IOException {
        Session old;
        synchronized (sessions) {
            old = byId.get(id);
            if (old == null || old == current) {
                return current;
            }
            synchronized (old) {
                old.socket.close();
                old.socket = current.socket;
                old.out = current.out;
            }
            sessions.remove(current);
            sessions.remove(old);
            sessions.add(old);
            Session resumed = old;
            byId.replaceAll((k, v) -> v == current ? resumed : v); // this connection's 10004 id too
        }
        if (old.role != null) {
            connected(old, true);
        }
        return old;
    }

    /** Tells the parts that a session in the game lost its connection or got a new one (10005). */
    private void connected(Session session, boolean open) {
        for (Part part : parts) {
            try {
                part.connected(session, open);
            } catch (IOException e) {
                // another connection gone meanwhile
            }
        }
    }

    /** A payload under construction. */
    static final class Msg {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
    }

    private void handle(Session session, short id, DataInputStream in) throws IOException {
        Msg r = new Msg();
        DataOutputStream o = r.out;
        switch (id) {
            case 9999: // greeting (after 33, the version): push the server list
                o.writeByte(1);
                o.writeUTF("替身服务器");   // shown name
                o.writeUTF(SERVER_NAME);   // key sent back in 10001
                o.writeUTF("本机上的替身服务器"); // status-bar text
                o.writeByte(1);            // kind 1 = good
                session.send(10000, r.buf);
                return;
            case 10001: // join a game server by name
                o.writeByte(SERVER_NAME.equals(in.readUTF()) ? 1 : 0);
                session.send(10002, r.buf);
                return;
            case 203:
                register(session, in.readUTF(), in.readUTF(), in.readUTF(), r);
                return;
            case 170:
                login(session, in.readUTF(), in.readUTF(), r);
                return;
            case 300:
                if (session.account != null) {
                    roleList(session.account, o);
                    session.send(301, r.buf);
                }
                return;
            case 303:
                if (session.account != null) {
                    createRole(session, in.readUTF(), in.readByte(), in.readByte(), in.readByte(), r);
                }
                return;
            case 304:
                if (session.account != null) {
                    enter(session, in.readInt(), o);
                    session.send(305, r.buf);
                    for (Part part : parts) {
                        part.entered(session);
                    }
                }
                return;
            case 73: // resource request: the map's tiles (1) and area map (4) here, other kinds by the parts
                in.mark(8);
                int kind = in.readByte();
                if (kind == 1 || kind == 4) {
                    int mapId = in.readInt();
                    byte[] data = kind == 1 ? MapData.tiles(mapId) : MapData.picture();
                    o.writeByte(kind);
                    o.writeShort(mapId);
                    o.writeUTF("");
                    o.writeInt(data.length);
                    o.write(data);
                    session.send(74, r.buf);
                    return;
                }
                in.reset(); // the parts read the kind byte again
                for (Part part : parts) {
                    if (part.handle(session, id, in)) {
                        return;
                    }
                }
                return;
            default:
                for (Part part : parts) {
                    if (part.handle(session, id, in)) {
                        return;
                    }
                }
                // everything else is dropped
        }
    }

    /** 203 → 206 result (1 ok; 0 empty name, 2 taken, 3 illegal chars, 5 empty password, 6 mismatch). */
    private void register(Session session, String name, String password, String confirm, Msg r)
            throws IOException {
        int result;
        synchronized (this) {
            String key = name.toLowerCase();
            if (name.isEmpty()) {
                result = 0;
            } else if (!name.matches("\\w+") || !password.matches("\\w*")) {
                result = 3;
            } else if (name.length() < 2 || name.length() > 16) {
                sendEvent(session, name.length() < 2 ? -650 : -640);
                return;
            } else if (password.isEmpty()) {
                result = 5;
            } else if (!password.equals(confirm)) {
                result = 6;
            } else if (accounts.containsKey(key)) {
                result = 2;
            } else {
                Account a = new Account();
                a.password = password;
                accounts.put(key, a);
                session.account = a;
                result = 1;
            }
        }
        r.out.writeByte(result);
        session.send(206, r.buf);
    }

    /** 170 → 202 result, text: 10 ok; 7 unknown account, 8 wrong password (both reopen the form). */
    private void login(Session session, String name, String password, Msg r) throws IOException {
        Account a;
        synchronized (this) {
            a = accounts.get(name.toLowerCase());
        }
        if (a == null) {
            r.out.writeByte(7);
            r.out.writeUTF("账号不存在");
        } else if (!a.password.equals(password)) {
            r.out.writeByte(8);
            r.out.writeUTF("密码错误");
        } else {
            session.account = a;
            r.out.writeByte(10);
            r.out.writeUTF("登录成功");
        }
        session.send(202, r.buf);
    }

    /** An error the client takes as an event: id -1, short (skipped), short event id. */
    static void sendEvent(Session session, int event) throws IOException {
        Msg r = new Msg();
        r.out.writeShort(0);
        r.out.writeShort(event);
        session.send(-1, r.buf);
    }

    /** 301: byte n, n × (int id, UTF name, byte race, byte gender, byte profession, int level, items), byte last. */
    private synchronized void roleList(Account a, DataOutputStream o) throws IOException {
        o.writeByte(a.roles.size());
        for (Role role : a.roles) {
            o.writeInt(role.id);
            o.writeUTF(role.name);
            o.writeByte(role.race);
            o.writeByte(role.gender);
            o.writeByte(role.profession);
            o.writeInt(role.level);
            o.writeByte(0); // no equipped items
        }
        o.writeByte(a.last);
    }

    /** 303 name, gender, race, profession → 306 result: 0 ok, -20 name taken, -25 too long, -27 no room. */
    private void createRole(Session session, String name, byte gender, byte race, byte profession, Msg r)
            throws IOException {
        name = name.trim();
        int result;
        synchronized (this) {
            if (name.isEmpty()) {
                sendEvent(session, -630);
                return;
            } else if (name.length() < 2) {
                sendEvent(session, -650);
                return;
            } else if (name.length() > 7) {
                result = -25;
            } else if (rolesByName.containsKey(name)) {
                result = -20;
            } else if (session.account.roles.size() >= 4) {
                result = -27; // the role list shows four
            } else {
                Role role = new Role();
                role.id = nextRoleId++;
                role.name = name;
                role.gender = (byte) (gender & 1);
                role.race = (byte) (race & 1);
                role.profession = (byte) (profession & 3);
                rolesByName.put(name, role);
                session.account.roles.add(role);
                result = 0;
            }
        }
        r.out.writeByte(result);
        session.send(306, r.buf);
    }

    /** 304 roleId → 305: 0, int objectId, int mapId, UTF mapName, short x, short y, int hp; else result, UTF text. */
    private synchronized void enter(Session session, int roleId, DataOutputStream o) throws IOException {
        Account a = session.account;
        for (int i = 0; i < a.roles.size(); i++) {
            Role role = a.roles.get(i);
            if (role.id == roleId) {
                a.last = i;
                session.role = role;
                session.objectId = nextObjectId++;
                o.writeByte(0);
                o.writeInt(session.objectId);
                o.writeInt(role.mapId);
                o.writeUTF(START_MAP_NAME);
                o.writeShort(role.x);
                o.writeShort(role.y);
                o.writeInt(100);
                return;
            }
        }
        o.writeByte(1);
        o.writeUTF("没有这个角色");
    }
}
