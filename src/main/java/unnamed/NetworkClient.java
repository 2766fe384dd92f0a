/*
 * Owns the single socket connection. The constructor registers the instance and connects. connect
 * opens the socket, starts a reader thread on run() and a PacketSender thread, then writes a fixed
 * preamble. The reader polls every 80 ms and frames each packet from a 4-byte total length and a
 * 2-byte type. It hands each packet to dispatchPacket, which keeps the session id or forwards the
 * packet to EventBus. Outgoing packets are queued through sendPacket, and connection failures are
 * posted as event -1300 with a numeric code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import nox.midlet.JuiceMIDlet;

public final class NetworkClient implements Runnable {
   public SocketConnection connection = null;
   public DataOutputStream output;
   private DataInputStream input;
   private String host;
   private String port;
   public static int sessionId = -1;
   public static NetworkClient instance;
   private static boolean closing = false;
   public static boolean paused = false;
   private static int totalBytes = 0;
   private static int packetCount = 0;

   public NetworkClient() {
      instance = this;
      paused = false;
      host = "socket://203.0.113.10";
      port = "5001";
      // The system property nox.server ("host:port", e.g. 127.0.0.1:5001) points the client at another server.
      String server = System.getProperty("nox.server");
      if (server != null) {
         host = "socket://" + server.substring(0, server.indexOf(':'));
         port = server.substring(server.indexOf(':') + 1);
      }

      connect();
   }

   private void connect() {
      // start a new connection with the remote host

      try {
         connection = (SocketConnection)Connector.open(host + ":" + port, 3, true);
         if (connection == null) {
            reportError(1);
            return;
         }

         Thread thread;
         (thread = new Thread(this, "network")).start();
         PacketSender.current = new PacketSender();
         (thread = new Thread(PacketSender.current, "pctSender")).start();
         // Reset so that later IOExceptions in the reader are treated as real failures rather than
         // as part of a shutdown.
         closing = false;
         output = connection.openDataOutputStream();
         input = connection.openDataInputStream();

         // Fixed preamble: two raw bytes, then a short of 40 followed by 40 zero bytes, with a
         // flush after each part.
         output.write(new byte[]{54, 57});
         output.flush();
         output.writeShort(40);
         output.write(new byte[40]);
         output.flush();

      } catch (SecurityException e) {
         // Connector.open throws SecurityException when network access is refused. The user sees
         // an alert and code 2 is posted.
         Alert alert = new Alert("提示", "网络连接失败，请检查您的网络设置\n" + e.getClass(), null, AlertType.ALARM);
         if (JuiceMIDlet.dsp != null) {
            JuiceMIDlet.dsp.setCurrent(alert);
         }

         reportError(2);
         return;
      } catch (IOException e) {
         e.printStackTrace();
         reportError(4);
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         reportError(5);
         return;
      } catch (Error err) {
         Alert alert = new Alert("提示", "网络连接失败，请检查您的网络设置\n" + err.getClass(), null, AlertType.ALARM);
         if (JuiceMIDlet.dsp != null) {
            JuiceMIDlet.dsp.setCurrent(alert);
         }

         err.printStackTrace();
         reportError(6);
         return;
      }
   }

   /**
    * Codes by case: 1 when there is no connection, 2 for a security refusal, 4 for an I/O failure,
    * 5 for any other Exception, and 6 for an Error.
    */
   private static void reportError(int code) {
      EventBus.postEvent((short)-1300, new Integer(code));
   }

   public static void disconnect() {
      if (instance != null && instance.connection != null) {
         try {
            // Set before closing so the IOException that close causes in the reader ends it
            // without a stack trace.
            closing = true;
            instance.output.writeShort(2);
            instance.output.writeShort(151);
            instance.output.flush();
            instance.connection.close();
            instance.connection = null;
            PacketSender.current = null;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Loops while a connection exists. An IOException during shutdown breaks out. Any other
    * IOException or Exception returns. An Error nulls the connection, which ends the loop on its
    * next check.
    */
   public final void run() {
      while (connection != null) {
         try {
            if (input != null && input.available() != 0) {
               Packet packet = readPacket();
               // payload plus the 6-byte header
               totalBytes += packet.data.length + 6;
               ++packetCount;
               dispatchPacket(packet);
               continue;
            }

            try {
               Thread.sleep(80L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            continue;
         } catch (IOException e) {
            if (!closing) {
               e.printStackTrace();
               return;
            }
         } catch (Exception e) {
            System.out.println("IO.run() exception " + e);
            e.printStackTrace();
            return;
         } catch (Error err) {
            connection = null;
            err.printStackTrace();
            continue;
         }

         break;
      }
   }

   /**
    * The length counts the 6 header bytes. Example: a total of 10 with type 5 gives 4 payload
    * bytes. A total below 6 throws.
    */
   private Packet readPacket() throws IOException {
      int totalLength = input.readInt();
      short messageId = input.readShort();
      int payloadLength = totalLength - 6;
      if (totalLength < 6 || payloadLength < 0) {
         throw new IOException("bad packet length " + totalLength);
      }

      byte[] payload = new byte[payloadLength];
      readFully(payload);
      Packet packet;
      (packet = new Packet()).position = 0;
      packet.type = messageId;
      packet.data = payload;
      return packet;
   }

   /**
    * Loops because read may return fewer bytes than asked, and sleeps 50 ms on a zero-byte read.
    * End of stream becomes a RuntimeException, which ends run() through its Exception branch. The
    * finally block zero-fills any unread tail.
    */
   private void readFully(byte[] dest) {
      int offset = 0;

      try {
         while(offset < dest.length) {
            int n = input.read(dest, offset, dest.length - offset);
            if (n < 0) {
               throw new IOException("end of stream");
            }
            if (n == 0) {
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            } else {
               offset += n;
            }
         }
      } catch (IOException e) {
         System.out.println("IO.fillBytes()");
         e.printStackTrace();
         throw new RuntimeException(e.toString());
      } finally {
         for(int i = offset; i < dest.length; ++i) {
            dest[i] = 0;
         }

      }

   }

   private static void dispatchPacket(Packet packet) {
      // Type 10004 only stores the session id. Everything else goes to EventBus, and handler
      // exceptions are swallowed so they cannot stop the reader.
      if (packet.type == 10004) {
         sessionId = packet.readInt();
      } else {
         try {
            EventBus.handleMessage(packet);
         } catch (Exception e) {
         }
      }
   }

   public static void queuePacket(PacketWriter w) {
      sendPacket(w, false);
   }

   /**
    * When offline, it either drops the packet or, if connect is true, reconnects and gives up if
    * that fails. Otherwise the packet is appended to the queue of the PacketSender that connect
    * started on its own thread.
    */
   public static void sendPacket(PacketWriter w, boolean connect) {
      if (!isConnected()) {
         if (!connect) {
            return;
         }

         instance.connect();
         if (instance.connection == null || PacketSender.current == null) {
            return;
         }
      }

      PacketSender.current.queue.addElement(w);
   }

   public static boolean isConnected() {
      // A paused client counts as disconnected even while its socket is open.
      return !paused && instance != null && instance.connection != null;
   }

   public static void sendClientLog(String text) {
      PacketWriter p = PacketWriter.obtain((short)7);
      // Message type 7 with a "UI:" prefix plus the platform number. It is dropped rather than
      // reconnecting when offline.
      p.writeUTF("UI:" + GameConfig.platform + ". " + text);
      sendPacket(p, false);
   }
}
