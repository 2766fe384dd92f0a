/*
 * Callbacks a screen implements: enter, tick, paint, key, exit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ScreenLifecycle {
    void onEnter();

    void onUpdate();

    void paintScreen(Graphics g);

    void onExit();

    void onKey(int keyCode);
}
