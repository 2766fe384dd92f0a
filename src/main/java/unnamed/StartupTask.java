/*
 * Ensures an account exists, then sets the owning login screen's state to 1 and sends the version
 * and greeting, or sets state 2 on failure.
 */
package unnamed;

import nox.midlet.JuiceMIDlet;

 final class StartupTask implements Runnable {
   private final LoginScreen owner;

    StartupTask(LoginScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (GameController.ensureAccount()) {
            this.owner.state = 1;
            JuiceMIDlet.sendVersion();
            GameController.sendGreeting();
        } else {
            this.owner.state = 2;
        }
    }
}
