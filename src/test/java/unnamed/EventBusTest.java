/*
 * Tests EventBus: dispatchAll delivers queued events to the listeners registered for each code.
 * Recorder logs every delivery as a string, and on -4101 it posts -4102 while dispatch is running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class EventBusTest {
    static class Recorder implements ResponseHandler {
        Vector seen = new Vector();
        public void onMessage(Packet msg) { seen.addElement("msg " + msg.type); }
        public void onEvent(int eventCode, Object arg) {
            seen.addElement("event " + eventCode + " " + arg);
            // Posting during dispatch lets the first test check that a pass delivers only what was
            // queued before it.
            if (eventCode == -4101) {
                EventBus.postEvent((short) -4102, "later");
            }
        }
    }

    @Test
    public void deliversOncePerListenerAndOnlyWhatWasQueuedBeforeThePass() {
        Recorder r = new Recorder();
        EventBus.addListener((short) -4101, r);
        // The same listener is registered twice for one code, yet the test expects a single
        // delivery.
        EventBus.addListener((short) -4101, r);
        EventBus.addListener((short) -4102, r);
        EventBus.postEvent((short) -4101, "a");
        EventBus.dispatchAll();
        // There is one entry here: the duplicate registration adds nothing, and -4102 waits for
        // the next pass.
        assertEquals(1, r.seen.size());
        assertEquals("event -4101 a", r.seen.elementAt(0));
        EventBus.dispatchAll();
        assertEquals("event -4102 later", r.seen.elementAt(1));
    }

    @Test
    public void unwrapsAServerEventInsideAMinusOnePacket() {
        Recorder r = new Recorder();
        EventBus.addListener((short) -4103, r);
        Packet p = new Packet();
        p.type = -1;
        p.data = new byte[] {0, 0, (byte) 0xEF, (byte) 0xF9};
        // handleMessage turns the -1 packet into a queued event for code -4103, with the packet
        // itself as its argument.
        EventBus.handleMessage(p);
        EventBus.dispatchAll();
        assertEquals(1, r.seen.size());
        assertEquals("event -4103 " + p, r.seen.elementAt(0));
    }
}
