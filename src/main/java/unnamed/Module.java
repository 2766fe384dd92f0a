// The platform add-on ModuleManager registers on platform 10: started once, stepped every frame, painted over the UI; it adds nothing of its own.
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
