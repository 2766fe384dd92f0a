/*
 * Drains a shared queue of PacketWriter objects on a background thread, writing each one to
 * NetworkClient.instance.output as a short length followed by its bytes, then recycling it. The
 * loop runs while PacketSender.current is non-null and pauses 80 ms between passes. A failed write
 * either queues a packet carrying the session id or pauses the client and unloads the scene.
 */
package unnamed;

import java.util.Vector;

/**
 * Thread that sends packets to the server.
 */
public final class PacketSender implements Runnable {
	/**
	 * GLOBAL - the single running instance of PacketSender.
	 */
	public static PacketSender current;
	
	public Vector queue = new Vector();
	private static Object sentinel = new Object();
	
	public final void run() {
		while (PacketSender.current != null) {
			// The sentinel marks the end of this pass, so packets added during the pass wait for
			// the next one, and elementAt(0) always finds an element.
			this.queue.addElement(sentinel);
			while (PacketSender.current != null) {
				Object o = this.queue.elementAt(0);
				this.queue.removeElementAt(0);
				if (o == sentinel) { break; }

				PacketWriter packet = (PacketWriter)o;
				byte[] tmp = packet.toBytes();
				try {
					NetworkClient.instance.output.writeShort(tmp.length);
					NetworkClient.instance.output.write(tmp);
					NetworkClient.instance.output.flush();

					// Recycle
					PacketWriter.recycle(packet);
				} catch (Exception e) {
					if (GameState.instance != null) {
						NetworkClient.instance.connection = null;
						if (!GameController.ensureAccount()) {
							NetworkClient.paused = true;
							GameController.unloadScene();
							UiManager.openFhPanel();
							MessageBox messageBox = UiManager.createPopup("网络连接失败，请重新登录", 3000);
							messageBox.cancelable = false;
							e.printStackTrace();
						} else {
							// An account is still available, so packet 10005 with the session id
							// is queued and this pass ends early.
							PacketWriter pw = PacketWriter.obtain((short)10005);
							pw.writeInt(NetworkClient.sessionId);
							NetworkClient.queuePacket(pw);
							break;
						}
					} else {
						NetworkClient.paused = true;
						GameController.unloadScene();
						UiManager.openFhPanel();
						MessageBox messageBox = UiManager.createPopup("网络连接失败，请重新登录", 3000);
						messageBox.cancelable = false;
						e.printStackTrace();
					}
				}
			}
			try { Thread.sleep(80); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}
}
