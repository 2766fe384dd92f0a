/*
 * Checks NetworkClient's framing against a loopback socket the test serves: the 44-byte handshake,
 * one client packet, then a server packet handed through EventBus to a listener for type 202.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Packet framing between NetworkClient and a server on this machine. */
public class NetworkClientTest {
    @Test(timeout = 30000)
    public void framesTravelBothWays() throws Exception {
        // Port 0 takes any free port; nox.server points the client at it before it is built, and
        // accept() waits for its connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("nox.server", "127.0.0.1:" + server.getLocalPort());
        new NetworkClient();
        Socket socket = server.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        byte[] handshake = new byte[44];
        in.readFully(handshake);
        assertEquals(54, handshake[0]);
        assertEquals(57, handshake[1]);
        assertEquals(40, handshake[3]);

        // client to server: two-byte length, then the type and the body
        PacketWriter w = PacketWriter.obtain((short) 170);
        w.writeUTF("name");
        NetworkClient.sendPacket(w, false);
        // 8 is the type short (2) plus writeUTF's two-byte length and the four bytes of "name";
        // the length does not count itself.
        assertEquals(8, in.readShort());
        assertEquals(170, in.readShort());
        assertEquals("name", in.readUTF());

        // server to client: four-byte length counting the six-byte header, the type, the body
        final Packet[] got = new Packet[1];
        EventBus.addListener((short) 202, new ResponseHandler() {
            public void onMessage(Packet msg) { got[0] = msg; }
            public void onEvent(int eventCode, Object arg) { }
        });
        // 11 is the six-byte header (length 4, type 2), one byte, then "ok" as 2 + 2.
        out.writeInt(6 + 1 + 4);
        out.writeShort(202);
        out.writeByte(10);
        out.writeUTF("ok");
        out.flush();
        // The listener is called from dispatchAll, so the test runs it in a loop until got is
        // filled.
        while (got[0] == null) {
            EventBus.dispatchAll();
            Thread.sleep(20);
        }
        assertEquals(10, got[0].readByte());
        assertEquals("ok", got[0].readString());

        NetworkClient.disconnect();
        socket.close();
        server.close();
    }
}
