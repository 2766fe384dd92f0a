/*
 * Runs the title menu. onEnter builds six menu entries and loads the background model and a
 * scrolling agreement line. onUpdate reveals the entries one by one and hides the screen once a
 * server list has been opened. paintScreen draws the background, a checkbox showing the agreement
 * flag and the revealed entries. Taps end in onKey, which maps each action code to a login,
 * register, quick-enter, about, cache-flush or exit step. Login, register and quick-enter first
 * pass through checkAgreement; while the box is unticked they raise a popup, and a confirm answer
 * delivered to onResult ticks the box again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nox.midlet.JuiceMIDlet;

public final class HomeScreen extends UiScreen implements ResultListener {
    /**
     * Screen state: 1 shows the menu, and paintScreen draws entries only then; 14 is set when the
     * server list opens and makes the next onUpdate hide this screen.
     */
    private short state;
    private AnimModel backgroundModel;
    private ScrollingText agreementBox;
    private int[] menuActions;
    private String[] menuLabels;
    private int menuX;
    private int menuY;
    private int selectedIndex;
    /**
     * Number of menu entries shown so far; onUpdate raises it up to 10, and paintScreen caps it at
     * the six entries.
     */
    private int revealCount;
    private int tickCounter;
    private boolean agreed;

    /**
     * Starts on the menu (state 1) with the checkbox ticked. Clears CharacterSelectScreen.enterPending
     * so a quick-enter request from an earlier visit is not carried into this one.
     */
    public HomeScreen(boolean isSingle) {
        revealCount = 0;
        tickCounter = 0;
        agreed = true;
        state = 1;
        CharacterSelectScreen.enterPending = false;
        super.dirty = false;
    }

    /**
     * Drops the background model's cache and both model cache entries, so the next onEnter
     * loads them again.
     */
    public final void onExit() {
        backgroundModel.resetCache();
        GameResources.modelCache.remove("fm.blz");
        GameResources.modelCache.remove("fm2.blz");
    }

    /**
     * Runs the action code of a menu entry; codes not listed, including 0, do nothing.
     */
    public final void onKey(int action) {
        switch (action) {
            case 0:
                return;
            case 385:
                ResourceLoader.flushCaches();
                UiManager.openSimplePopup("\u4fee\u590d\u5b8c\u6bd5\u3002\u8bf7\u767b\u5f55\u3002");
                // After the flush, the highlight moves to index 1, which is the 510 entry in the
                // list built by onEnter.
                selectedIndex = 1;
                return;
            case 380:
                MainGameCanvas.exitApp();
                return;
            case 510:
                if (!checkAgreement()) {
                    // Both 510 and 520 set LoginScreen.registerMode before the server list opens:
                    // 0 for login, 1 for register.
                    LoginScreen.registerMode = 0;
                    openServerList();
                }
                return;
            case 520:
                if (!checkAgreement()) {
                    LoginScreen.registerMode = 1;
                    openServerList();
                }
                return;
            case 550:
                AboutScreen ui = new AboutScreen();
                UiManager.pushWindow(ui);
                return;
            case 560:
                if (!checkAgreement()) {
                    CharacterSelectScreen.enterPending = true;
                    openServerList();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true when the action must stop. If the box is unticked it opens a popup with this
     * screen as listener, and onResult ticks the box only on a confirm. The caller returns either
     * way, so after agreeing the user must pick the action again.
     */
    private boolean checkAgreement() {
        if (agreed) {
            return false;
        }
        UiManager.createCallbackPopup(
                "\u60a8\u662f\u5426\u540c\u610f\u4e0e\u4efb\u4f55\u661f\u706b\u4e16\u754c\u5176\u4ed6\u73a9\u5bb6"
                        + "\u8fdb\u884c\u81ea\u7531\u5bf9\u6218\uff0c"
                        + "\u82e5\u60a8\u9009\u62e9\u62d2\u7edd\uff0c"
                        + "\u5c06\u65e0\u6cd5/Y0xff0000\u6ce8\u518c"
                        + "y/\u6216\u8005/Y0xff0000\u767b\u5f55y"
                        + "/\u672c\u6e38\u620f\u3002  ",
                (short) -1, null, this, (byte) 2, -1);
        return true;
    }

    private void openServerList() {
        // State 14 makes the next onUpdate hide this screen, so the menu is left only after the
        // server list window has been opened.
        state = 14;
        UiManager.openUI("UIServers");
    }

    public final void paintScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainGameCanvas.screenWidth,
                MainGameCanvas.screenHeight);

        if (backgroundModel != null) {
            backgroundModel.animations[0].draw(g, 320, 180, 0, false);
            backgroundModel.animations[0].advance();
            backgroundModel.animations[1].draw(g, 310, 0, 0, false);
            backgroundModel.animations[2].draw(g, 248, 338, ANCHOR_BOTTOM_CENTER, false);
            backgroundModel.animations[3].draw(g, 600, 265, 0, false);
        }

        g.setColor(0);
        g.drawString(JuiceMIDlet.getVersion(), 10, 10, ANCHOR_LEFT);

        agreementBox.draw(g);
        setColor(g, 0x000000);
        // The checkbox sits 2 pixels right of the agreement text. Its width is the font's 'X'
        // width plus 3, and its height is the font height less 6.
        int cbX = agreementBox.startX + agreementBox.maxWidth + 2;
        int cbY = agreementBox.y + 2;
        int cbSize = GraphicUtil.font.charWidth('X');
        if (agreed) {
            drawString(g, "X", cbX + 2, cbY, ANCHOR_LEFT);
        }
        drawRect(g, cbX, cbY + 2, cbSize + 3,
                GraphicUtil.fontHeight - 6);

        switch (state) {
            case 1:
                int currentY = menuY;
                Image selectBg = null;
                if (backgroundModel != null) {
                    selectBg = backgroundModel.images[1].getFrame(5);
                }
                int elemCount = menuActions.length;
                if (revealCount < elemCount) {
                    elemCount = revealCount;
                }
                for (int i = 0; i < elemCount; i++) {
                    int elemColor = 0xFFFF00;
                    // The highlighted row gets frame 5 of the model's image 1 behind it and white
                    // text instead of yellow; without a loaded model it has no backdrop and stays
                    // yellow.
                    if (i == selectedIndex && selectBg != null) {
                        g.drawImage(selectBg,
                                menuX, currentY - 6, ANCHOR_CENTER);
                        elemColor = 0xFFFFFF;
                    }
                    GraphicUtil.drawOutlinedString(g, menuLabels[i],
                            menuX, currentY + 6, elemColor, 0,
                            ANCHOR_CENTER);
                    currentY += GraphicUtil.fontHeight + 5;
                }
                break;
            default:
                break;
        }
    }

    public final void onEnter() {
        state = 1;
        // The two arrays are built once and kept across later onEnter calls; index i of one
        // matches index i of the other.
        if (menuActions == null) {
            menuActions = new int[]{
                    560, 510,
                    520, 550,
                    385, 380};
            menuLabels = new String[]{
                    "\u5feb\u901f\u8fdb\u5165", "\u767b\u5f55\u6e38\u620f",
                    "\u6ce8\u518c\u8d26\u53f7", "\u5173\u4e8e\u6e38\u620f",
                    "\u4fee\u590d\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
        }
        menuX = 470;
        menuY = 165;
        backgroundModel = GameResources
                .loadModel("/fm.mdl");
        agreementBox = new ScrollingText(
                "\u60a8\u662f\u5426\u540c\u610f\u4e0e\u4efb\u4f55\u661f\u706b"
                        + "\u4e16\u754c\u5176\u4ed6\u73a9\u5bb6\u8fdb\u884c"
                        + "\u81ea\u7531\u5bf9\u6218\u3002\uff08\u70b9\u51fb"
                        + "\u6b64\u5904\u53d6\u6d88\u52fe\u9009\uff0c\u5219\u89c6"
                        + "\u4e3a\u4e0d\u540c\u610f\uff0c"
                        + "\u60a8\u5c06\u65e0\u6cd5\u6ce8\u518c\u6216\u8005"
                        + "\u767b\u5f55\u672c\u6e38\u620f\uff09 ",
                0, MainGameCanvas.viewHeight
                - GraphicUtil.fontHeight, 60, 0);
    }

    public final void onUpdate() {
        switch (state) {
            case 1:
                // tickCounter must exceed 1 before it resets, so one more entry appears every
                // second update: after updates 2, 4, ..., 12 all six are visible.
                tickCounter++;
                if (tickCounter > 1 && revealCount < 10) {
                    tickCounter = 0;
                    revealCount++;
                }
                return;
            case 14:
                hide();
                break;
            default:
                break;
        }
    }

    public final boolean handleTouch(int x, int y) {
        // A tap in the box over the agreement text, 20 pixels wider and 30 tall, toggles the
        // checkbox. It does not end the method, so the same tap is still tested against the menu
        // rows.
        if (GraphicUtil.isPointInRect(x, y,
                agreementBox.startX, agreementBox.y,
                agreementBox.maxWidth + 20, 30)) {
            agreed = !agreed;
        }
        if (state == 1) {
            for (int i = 0; i < menuActions.length; i++) {
                // Row i is hit-tested from menuY + 10 in steps of font height + 5, the same
                // spacing paintScreen uses. Its box is 100 pixels wide and centred on menuX, so it
                // spans x 420 to 520.
                int itemY = menuY + 10
                        + i * (GraphicUtil.fontHeight + 5);
                if (GraphicUtil.isPointInRect(x, y,
                        menuX - 50, itemY, 100,
                        GraphicUtil.fontHeight)) {
                    // A first tap only moves the highlight; a tap on the row that is already
                    // highlighted runs its action.
                    if (selectedIndex == i) {
                        onKey(menuActions[i]);
                    } else {
                        selectedIndex = i;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void onResult(boolean confirmed, int action,
            Object data) {
        if (confirmed) {
            agreed = true;
        }
    }
}
