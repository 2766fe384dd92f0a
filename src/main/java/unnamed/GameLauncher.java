/*
 * Thread body that creates a GameController, then the CameraManager singleton.
 */
package unnamed;

import nox.midlet.JuiceMIDlet;

public final class GameLauncher implements Runnable{

	public GameLauncher(JuiceMIDlet client) {
		
	}
	
	public final void run() {
		new GameController();
		new CameraManager();
	}
}
