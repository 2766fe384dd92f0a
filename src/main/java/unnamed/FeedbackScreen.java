/*
 * Collects a support question in a native LCDUI form and sends it to the server as packet 0x23.
 * The canvas callbacks do nothing, since the form is what the player sees while this screen is
 * active.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class FeedbackScreen extends UiScreen implements CommandListener {

    public final void onEnter() {
        Form form = new Form("客服服务");
        form.addCommand(new Command("发送", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        // Constraint 0 is TextField.ANY; input is capped at 100 characters.
        form.append(new TextField("请输入你的问题（100字以内：）", "", 100, 0));
        showDisplayable(form);
    }

    public final void onExit() {
    }
    public final void onKey(int key) {
    }
    public final void onUpdate() {
    }
    public final void paintScreen(Graphics graphics) {
    }

    public final void commandAction(Command command, Displayable screen) {
        // Only OK sends, and only when the trimmed text is non-empty. Any command, including back
        // or a blank send, then closes this screen and returns to the core screen.
        if (command.getCommandType() == Command.OK) {
            TextField field = (TextField) ((Form) screen).get(0);
            String message = field.getString().trim();
            if (message.length() != 0) {
                PacketWriter writer = PacketWriter.obtain((short) 0x23);
                writer.writeUTF(message);
                NetworkClient.queuePacket(writer);
                UiManager.openSimplePopup("问题已发出。");
            }
        }
        hide();
        showCoreScreen();
    }
}
