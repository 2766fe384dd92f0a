/*
 * Logs a second player into the local game server over a raw socket, speaking the same framed
 * protocol as the client, so tests can send and receive messages as that player. Outgoing frames
 * are a two-byte length, a two-byte message id and a body written by a Body callback. Incoming
 * frames are read as a four-byte length, a short id and the rest as payload. Frames read while
 * waiting for another id, or rejected by a Check, are kept and searched first on later awaits, so
 * messages can be awaited in a different order than they arrive.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A second player: a socket speaking the client's frames, registered and in the game. */
final class Peer implements AutoCloseable {
    /**
     * Writes one message's body. send measures it in a buffer before framing it.
     */
    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    /**
     * Decides whether a kept or newly read message is the one awaited. It reads a private copy of
     * the payload, so reading does not consume the stream await later returns.
     */
    interface Check {
        boolean test(DataInputStream in) throws IOException;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Each entry is {Integer id, byte[] payload}, in arrival order. Entries stay until an await
     * matches them.
     */
    private final List<Object[]> unread = new ArrayList<>();
    /**
     * The id of this player's object in the world, read from the reply to the enter-game request.
     */
    final int objectId;

    Peer(int port, String account, String role) throws Exception {
        // The peer defaults to the phone player's race, so both players are on the same side.
        this(port, account, role, GameState.instance.typeIndex); // the phone player's side
    }

    Peer(int port, String account, String role, int race) throws Exception {
        socket = new Socket("127.0.0.1", port);
        // A 20-second read timeout makes an await with no matching reply fail with an exception
        // instead of blocking the test forever.
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // A fixed opening is written raw, followed by 40 zero bytes, before the first framed
        // message.
        out.write(new byte[] {'6', '9', 0, 40});
        out.write(new byte[40]);
        // Login request 203 with the account and the same password twice. Reply 206 is awaited but
        // not inspected.
        send(203, o -> {
            o.writeUTF(account);
            o.writeUTF("pw");
            o.writeUTF("pw");
        });
        await(206, x -> true);
        // Role creation 303: the role name, then three bytes with the race in the middle.
        send(303, o -> {
            o.writeUTF(role);
            o.writeByte(0);
            o.writeByte(race);
            o.writeByte(0);
        });
        await(306, x -> true);
        // 300 asks for the role list. Reply 301 holds a byte, then the first role's id.
        send(300, o -> { });
        DataInputStream roles = await(301, x -> true);
        roles.readByte();
        int roleId = roles.readInt();
        // Entering the game with that role id. Reply 305's int after one byte becomes objectId.
        send(304, o -> o.writeInt(roleId));
        DataInputStream entered = await(305, x -> true);
        entered.readByte();
        objectId = entered.readInt();
    }

    void send(int id, Body body) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        body.write(new DataOutputStream(buf));
        // The length counts the two id bytes plus the body but not itself. A 10-byte body gives a
        // length of 12.
        out.writeShort(2 + buf.size());
        out.writeShort(id);
        buf.writeTo(out);
        out.flush();
    }

    /** The first message of this id (kept or next to come) that passes the check, read from its start. */
    DataInputStream await(int id, Check check) throws IOException {
        // Index i walks the kept messages first, then reads new frames and appends them. The new
        // message then sits at index i, and the same code path handles both cases.
        for (int i = 0; ; i++) {
            Object[] m;
            if (i < unread.size()) {
                m = unread.get(i);
            } else {
                // The payload is the total length minus the six header bytes (length int plus id
                // short). A length of 14 leaves 8 payload bytes.
                byte[] payload = new byte[in.readInt() - 6];
                // The id is signed, so error frames with id -1 keep that value.
                m = new Object[] {(int) in.readShort(), payload};
                in.readFully(payload);
                unread.add(m);
            }
            if ((Integer) m[0] == id && passes(check, m)) {
                // Only the matched message leaves the list. Messages read past it remain for later
                // awaits.
                unread.remove(i);
                return stream(m);
            }
        }
    }

    private static boolean passes(Check check, Object[] m) {
        try {
            return check.test(stream(m));
        } catch (IOException e) {
            return false; // shorter than the check reads
        }
    }

    private static DataInputStream stream(Object[] m) {
        return new DataInputStream(new ByteArrayInputStream((byte[]) m[1]));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
