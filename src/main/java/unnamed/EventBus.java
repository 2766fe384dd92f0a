/*
 * Queues events and received packets and delivers them to listeners registered under a short id,
 * one pass at a time. postEvent and handleMessage append KeyValue entries to a shared static
 * queue, and dispatchAll drains them and calls each matching listener. handleMessage handles some
 * packet types itself by opening windows or setting static fields, and queues the rest under key
 * 32767. All state is static, so every caller shares one queue and one listener table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EventBus
{
	private static Vector eventQueue = new Vector();
	// marks the end of the entries queued before a dispatch pass
	private static Object queueEnd = new Object();
	/**
	 * Maps a Short id to a Vector of listeners; a list is created on first add and stays in the
	 * table even once emptied.
	 */
	private static Hashtable listeners = new Hashtable();
	
	public static void addListener(short eventId, ResponseHandler listener)
	{
		Short key = new Short(eventId);
		Vector list = (Vector)listeners.get(key);
		// A listener already registered for this id is not added again, so it is called at most
		// once per entry.
		if (list == null)
		{
			list = new Vector();
			listeners.put(key, list);
		}
		else if (list.indexOf(listener) >= 0)
		{
			return;
		}
		list.addElement(listener);
	}
	
	public static void dispatchAll()
	{
		// Entries posted during this pass land after the marker and wait for the next call, so a
		// listener that posts events cannot keep the loop running.
		eventQueue.addElement(queueEnd);
		while (true)
		{
			Object item = eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			if (item == queueEnd)
			{
				break;
			}
			KeyValue entry = (KeyValue)item;
			short eventId = entry.key;
			Packet packet = null;
			// key 32767 marks an entry that carries a received packet
			if (entry.key == 32767)
			{
				packet = (Packet)entry.value;
				eventId = packet.type;
				if (eventId == -1)
				{
					// skip one short, the real id follows it
					packet.readShort();
					eventId = packet.readShort();
					// Once the key is rewritten, the check below no longer matches 32767 unless
					// the inner id is 32767, so listeners get onEvent with the inner id and the
					// packet as value.
					entry.key = eventId;
				}
			}
			Vector list = (Vector)listeners.get(new Short(eventId));
			if (list != null)
			{
				// The listeners are copied once, so a listener added during delivery is not called for
				// this entry; one removed during delivery is skipped.
				Object[] snapshot = new Object[list.size()];
				list.copyInto(snapshot);
				int count = snapshot.length;
				for (int i = 0; i < count; i++)
				{
					ResponseHandler listener = (ResponseHandler)snapshot[i];
					if (!list.contains(listener))
					{
						continue;
					}
					// An exception from one listener is caught, so the remaining listeners and
					// entries are still delivered.
					try
					{
						if (entry.key == 32767)
						{
							listener.onMessage(packet);
						}
						else
						{
							listener.onEvent(entry.key, entry.value);
						}
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}
	
	public static void postEvent(short key, Object value)
	{
		KeyValue entry = new KeyValue();
		entry.key = key;
		entry.value = value;
		eventQueue.addElement(entry);
	}
	
	public static void handleMessage(Packet packet)
	{
		// Cases ending in return are handled only here; those that break, and any unlisted type,
		// also reach listeners through the queue.
		switch (packet.type)
		{
			case 291: {
				// Two state bytes, one skipped int, then seven bonus ints, read in this fixed
				// order.
				SpriteManager.pendingState = packet.readByte();
				SpriteManager.lastState = packet.readByte();
				packet.readInt();
				ChargeCatalog.bonus10 = packet.readInt();
				ChargeCatalog.bonus20 = packet.readInt();
				ChargeCatalog.bonus30 = packet.readInt();
				ChargeCatalog.bonus50 = packet.readInt();
				ChargeCatalog.bonus100 = packet.readInt();
				ChargeCatalog.bonus300 = packet.readInt();
				ChargeCatalog.bonus500 = packet.readInt();
				return;
			}
			case 400: {
				// On this type the scene is unloaded and a popup that cannot be cancelled tells
				// the player to log in again.
				GameController.unloadScene();
				UiManager.openFhPanel();
				MessageBox messageBox = UiManager.createPopup("您已掉线，请重新登录！", 3000);
				messageBox.cancelable = false;
				return;
			}
			case 430: {
				String title = packet.readString();
				String text = packet.readString();
				HelpScreen help = new HelpScreen();
				help.helpTitle = title;
				UiManager.addWindow(help);
				help.panel.setText(text);
				break;
			}
			case 870: {
				short commandId = packet.readShort();
				sendCommand(commandId);
				return;
			}
			case 881: {
				short recipientId = packet.readShort();
				String title = packet.readString();
				String fieldLabel = packet.readString();
				String recipient = packet.readString();
				int messageType = packet.readInt();
				MessageForm form = new MessageForm();
				form.title = title;
				form.fieldLabel = fieldLabel;
				form.recipientId = recipientId;
				form.recipient = recipient;
				form.messageType = messageType;
				UiManager.addWindow(form);
				return;
			}
			case 882: {
				StorageScreen storage = new StorageScreen();
				UiManager.addWindow(storage);
				break;
			}
		}
		KeyValue entry = new KeyValue();
		entry.key = 32767;
		entry.value = packet;
		eventQueue.addElement(entry);
	}
	
	public static void sendCommand(short commandId)
	{
		PlayerListScreen playerList = new PlayerListScreen(commandId);
		UiManager.addWindow(playerList);
	}
	
	public static void removeListener(short eventId, ResponseHandler listener)
	{
		Short key = new Short(eventId);
		Vector list = (Vector)listeners.get(key);
		if (list != null)
		{
			// An id with no list, or a listener not in it, leaves the table unchanged.
			list.removeElement(listener);
		}
	}
}
