package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import nox.midlet.JuiceMIDlet;

/** What the Market tests do on screens beyond Phone: text boxes, popups, soft keys. */
final class MarketUi {
    /**
     * items is private and holds the auction rows now listed.
     */
    static AuctionItem[] rows(AuctionScreen screen) {
        try {
            Field f = AuctionScreen.class.getDeclaredField("items");
            f.setAccessible(true);
            return (AuctionItem[]) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void select(AuctionScreen screen, int row) throws Exception {
        Field f = AuctionScreen.class.getDeclaredField("itemListView");
        f.setAccessible(true);
        ((PagedList) f.get(screen)).setSelectedIndex(row);
    }

    /** Types into the ConfirmTextBox now shown and presses its 确定. */
    static void confirmTextBox(String text) throws Exception {
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof ConfirmTextBox);
        ConfirmTextBox box = (ConfirmTextBox) JuiceMIDlet.dsp.getCurrent();
        box.setString(text);
        Field ok = ConfirmTextBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        // The box's own private okCommand is passed, as a press of 确定 would pass it.
        box.commandAction((Command) ok.get(box), (Displayable) box);
    }

    /** Taps the left (确定) button of the popup that asks. */
    static void confirmPopup() throws Exception {
        Phone.await(() -> asking() != null);
        MessageBox box = asking();
        Field left = MessageBox.class.getDeclaredField("left");
        left.setAccessible(true);
        // left is set by the popup's first paint, so it is read only after a pause.
        Thread.sleep(300); // laid out by its first paint
        // The tap lands 20 px into the left button and 15 px above the popup's bottom edge.
        Phone.tap(left.getInt(box) + 20, box.top + box.height - 15);
        // This waits until that popup is no longer the one shown, whether it closed or was
        // replaced.
        Phone.await(() -> Phone.popup() != box);
    }

    /** Closes the popups that only tell something (a tap closes them). */
    static void closePopups() throws Exception {
        // The loop stops at the first popup that asks, which has a listener, and leaves it open. A
        // notice that a tap does not close keeps the loop tapping.
        while (Phone.popup() != null && Phone.popup().listener == null) {
            // (320, 180) is the centre of the 640 x 360 device.
            Phone.tap(320, 180);
        }
    }

    /** The name of the item whose panel the popup now showing holds, else null. */
    static String shownItem() {
        MessageBox box = Phone.popup();
        return box != null && box.customView != null ? box.customView.item.name : null;
    }

    /** The popup now showing if it asks (has a listener). */
    static MessageBox asking() {
        MessageBox box = Phone.popup();
        return box != null && box.listener != null ? box : null;
    }


    /** A key press and release as the canvas receives them (e.g. -7, the right soft key). */
    static void press(int keyCode) throws InterruptedException {
        MainGameCanvas canvas = JuiceMIDlet.coreThread;
        canvas.keyPressed(keyCode);
        // The release follows 300 ms later, so the game thread sees the key down in an update
        // first.
        Thread.sleep(300);
        canvas.keyReleased(keyCode);
    }
}
