/*
 * Keeps a static list of Module handlers and forwards startup, per-tick step and paint calls to
 * each one; runStartup must run first because it is the only code here that fills the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ModuleManager {
	private static Vector handlers = new Vector();

	public ModuleManager() {
		super();
	}

	public static void runStartup() {
		switch (GameConfig.platform) {
			case 10:
				handlers.addElement(new Module());
		}
		// The walk goes from last to first so that removing a handler whose start throws does not
		// shift the ones still to be visited.
		int count = handlers.size();
		int idx = 0;
		while (idx < count) {
			Module handler = (Module) handlers.elementAt(count - idx - 1);
			try {
				handler.start();
			} catch (Exception ex) {
				handlers.removeElementAt(count - idx - 1);
				ex.printStackTrace();
			}
			idx++;
		}
	}

	public static void stepAll() {
		int count = handlers.size();
		int idx = 0;
		while (idx < count) {
			Module handler = (Module) handlers.elementAt(idx);
			handler.step();
			idx++;
		}
	}

	public static void renderAll(Graphics graphics, int arg1, int arg2) {
		int count = handlers.size();
		int idx = 0;
		while (idx < count) {
			Module handler = (Module) handlers.elementAt(idx);
			handler.paint(graphics);
			idx++;
		}
	}
}
