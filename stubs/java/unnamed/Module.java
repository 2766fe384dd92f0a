// Stand-in for the platform add-on that ModuleManager registers on platform 10 (started once, stepped
// every frame, painted over the UI). What the add-on does is not in the code; this one does nothing.
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Module {

	public Module() {
	}

	public final void start() {
	}

	public final void step() {
	}

	public final void paint(Graphics g) {
	}
}
