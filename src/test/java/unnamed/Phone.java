package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import nox.midlet.JuiceMIDlet;
import org.microemu.app.Headless;
import standin.StandInServer;

/** Starts the MIDlet once per test run in MicroEmulator's headless device, as start.sh does with a window. */
final class Phone {
    /**
     * The MIDlet starts once per JVM. Later calls only wait for the title menu.
     */
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            // The tests' tap coordinates assume this 640 x 360 device.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "640", "360",
                    "nox.midlet.JuiceMIDlet"});
        }
        // Every call waits, so a caller after a kick or a logout also finds the title menu.
        await(() -> window(HomeScreen.class) != null);
    }

    /**
     * Starts a server stand-in and the MIDlet, then goes the user's way from the title menu:
     * register, create a role, enter the game; returns once the player stands on the map.
     */
    static StandInServer enterGame(String account, String role) throws Exception {
        StandInServer server = new StandInServer(0).start();
        // The property is set before start, so the first start connects to this server.
        System.setProperty("nox.server", "127.0.0.1:" + server.port());
        start();

        // 注册账号: the third title entry; a first tap selects it, a second runs it
        int y = 165 + 10 + 2 * (GraphicUtil.fontHeight + 5) + GraphicUtil.fontHeight / 2;
        tap(470, y);
        tap(470, y);
        LoginScreen servers = (LoginScreen) await(LoginScreen.class);
        await(() -> servers.state == 2);
        // (97, 335) is the point the tests tap for 确定, 进入 and 菜单 on every screen.
        tap(97, 335); // 确定: join the listed server
        submit(servers, account, "pw123", "pw123");

        CharacterSelectScreen roles = (CharacterSelectScreen) await(CharacterSelectScreen.class);
        // Taps repeat until creation opens, since a tap can come before the list is laid out.
        await(() -> {
            tap(97, 335); // 进入 on the empty front panel: create a role
            return window(CreateRoleScreen.class) != null;
        });
        CreateRoleScreen create = (CreateRoleScreen) window(CreateRoleScreen.class);
        tap(400, 280); // the name line opens the name form
        submit(create, role);
        tap(97, 335); // 确定: send it
        await(() -> window(CreateRoleScreen.class) == null);
        Field list = CharacterSelectScreen.class.getDeclaredField("roles");
        list.setAccessible(true);
        // The list is requested again after creation, and 进入 is pressed only once the new role is
        // in it.
        await(() -> ((Vector<?>) get(list, roles)).size() == 1); // the list asked for again

        await(() -> {
            // The tap happens only while out of the game, so no extra tap lands on the map after
            // entering.
            if (GameState.instance == null) {
                tap(97, 335); // 进入 with the new role, once the list is back
            }
            // The player counts as on the map once the map change screen is gone and the main
            // scene is among the windows.
            return GameState.instance != null && window(ChangeMapScreen.class) == null
                    && UiManager.windows.contains(MainScene.instance);
        });
        return server;
    }

    /** A touch as the canvas receives it; the game thread takes it in its next update. */
    static void tap(int x, int y) {
        JuiceMIDlet.coreThread.pointerPressed(x, y);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the screen's form, fills its text fields and presses its 确定 command. */
    static void submit(CommandListener screen, String... texts) throws Exception {
        // Texts fill the text fields in order from field 0. More texts than fields fails in
        // form.get.
        await(() -> JuiceMIDlet.dsp.getCurrent() instanceof InputForm);
        InputForm form = (InputForm) JuiceMIDlet.dsp.getCurrent();
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.get(i)).setString(texts[i]);
        }
        Field ok = InputForm.class.getDeclaredField("confirmCommand");
        ok.setAccessible(true);
        // The screen's listener gets the form's private confirmCommand, as a press of 确定 would
        // give it.
        screen.commandAction((Command) ok.get(form), (Displayable) form);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static UiScreen window(Class<?> type) {
        for (Object w : UiManager.windows.toArray()) { // a snapshot: the game thread changes the list
            if (type.isInstance(w)) {
                return (UiScreen) w;
            }
        }
        return null;
    }

    static UiScreen await(Class<?> type) throws InterruptedException {
        await(() -> window(type) != null);
        return window(type);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // There is no limit here, and only the calling test's timeout ends a wait that never
        // holds.
        while (!done.getAsBoolean()) {
            Thread.sleep(100);
        }
    }

    /** The popup on top of the screens (UiManager keeps it apart from the windows), or null. */
    static MessageBox popup() {
        try {
            Field f = UiManager.class.getDeclaredField("popup");
            f.setAccessible(true);
            // popup is static, so it is read with a null instance.
            return (MessageBox) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
