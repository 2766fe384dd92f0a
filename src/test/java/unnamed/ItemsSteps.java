package unnamed;

import java.lang.reflect.Field;

/** Helpers of the Items tests: user actions run on the game thread, private widgets of a screen. */
final class ItemsSteps {
    /**
     * Private event code of these helpers. It must not clash with a code the game posts.
     */
    private static final short STEP_EVENT = -31999;

    /**
     * Runs a screen action on the game thread, inside an event dispatch, as a key press or menu
     * choice would, so that the replies it causes are handled after it and not during it.
     */
    static void onGameThread(Runnable action) throws Exception {
        // One-element arrays let the listener, which runs on the game thread, hand results back to
        // the lambda's caller.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        ResponseHandler step = new ResponseHandler() {
            public void onMessage(Packet msg) {
            }

            public void onEvent(int eventCode, Object arg) {
                try {
                    // Any Throwable is caught here so a failing action does not break the game
                    // thread. It is rethrown on the test thread below.
                    action.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    // Set in finally so that the wait below ends even when the action throws.
                    done[0] = true;
                }
            }
        };
        EventBus.addListener(STEP_EVENT, step);
        EventBus.postEvent(STEP_EVENT, null);
        Phone.await(() -> done[0]);
        // The same code is reused for every step, so a listener left behind would run old actions
        // again.
        EventBus.removeListener(STEP_EVENT, step);
        if (failure[0] != null) {
            // Wrapped as AssertionError so JUnit reports it as a failure, with the cause kept.
            throw new AssertionError(failure[0]);
        }
    }

    static void key(UiScreen screen, int id) throws Exception {
        onGameThread(() -> screen.onKey(id));
    }

    /** A tap on the screen, handed to it as the canvas hands one on. */
    static void touch(UiScreen screen, int x, int y) throws Exception {
        onGameThread(() -> screen.handleTouch(x, y));
    }

    /**
     * In the mall now open: taps the next package's name until pkg shows, then 购买 the goods at
     * index, qty of them (0: equipment, bought one at a time), and the popup's yes.
     */
    static void buy(String pkg, int index, int qty) throws Exception {
        ShopScreen mall = (ShopScreen) Phone.await(ShopScreen.class);
        Phone.await(() -> ((Byte) field(mall, "state")) == 1);
        // No bound: if pkg is never shown, this taps until the test's timeout.
        while (!pkg.equals(((String[]) field(mall, "packageNames"))[(Integer) field(mall, "selectedIndex")])) {
            Phone.tap(480, 37);
        }
        onGameThread(() -> ((PagedList) field(mall, "itemList")).setSelectedIndex(index));
        key(mall, 1940);
        // A qty of 0 means equipment, and no quantity box is confirmed for it.
        if (qty > 0) {
            MarketUi.confirmTextBox(String.valueOf(qty));
        }
        MarketUi.confirmPopup();
        Phone.await(() -> "购买付费道具成功".equals(HeroAttributeTest.popupText()));
        MarketUi.closePopups();
    }

    /**
     * getDeclaredField looks only at the runtime class, so fields of a superclass are not found.
     */
    static Object field(Object screen, String name) {
        try {
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Object screen, String name, Object value) {
        try {
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object staticField(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // null as the target because the field is static.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
