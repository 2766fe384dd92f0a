/*
 * Collects one line of text in an LCDUI Form and sends it to the server as a packet. onEnter
 * builds the form with two commands and a single text field, then shows it. commandAction reads
 * and checks the text on the OK command and queues the packet. On any command it then returns to
 * the core screen and hides this one. onExit resumes the paused game state.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class MessageForm extends UiScreen implements ResponseHandler, CommandListener {
    public String title;
    public String fieldLabel;
    public short recipientId;
    private String sentMessage = "\u6d88\u606f\u5df2\u53d1\u51fa\u3002";
    public String recipient;
    public int messageType;

    public final void onExit() {
        GameState.instance.resume();
    }

    public final void onKey(int n) {
    }

    public final void paintScreen(Graphics graphics) {
    }

    public final void onEnter() {
        Form form = new Form(this.title);
        // In MIDP, type 4 is Command.OK and type 2 is Command.BACK. commandAction tells the two
        // commands apart only by that type.
        Command command = new Command("\u53d1\u9001", 4, 1);
        form.addCommand(command);
        Command command2 = new Command("\u8fd4\u56de", 2, 1);
        form.addCommand(command2);
        form.setCommandListener(this);
        // Holds at most 100 characters. Constraint 0 is TextField.ANY.
        TextField textField = new TextField(this.fieldLabel, "", 100, 0);
        form.append(textField);
        this.showDisplayable(form);
    }

    public final void onUpdate() {
        KeyState.clearAll();
    }

    public final void onMessage(Packet packet) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any other command sends nothing but still falls through to closing the form.
        if (command.getCommandType() == 4) {
            Form form = (Form)displayable;
            if (form == null) {
                UiManager.openSimplePopup("\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\u3002");
            } else {
                // Index 0 is the only item, the field appended in onEnter.
                TextField textField = (TextField)form.get(0);
                if (textField == null) {
                    UiManager.openSimplePopup("\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\u3002");
                } else {
                    // Trimming first means whitespace-only input counts as empty and shows the
                    // same popup as the other failure branches.
                    String text = textField.getString().trim();
                    if (text != null && !text.equals("")) {
                        // The payload is written as int, UTF, UTF, so the receiver must read the
                        // message type, then the recipient, then the text, in that order.
                        PacketWriter packetWriter = PacketWriter.obtain(this.recipientId);
                        packetWriter.writeInt(this.messageType);
                        packetWriter.writeUTF(this.recipient);
                        packetWriter.writeUTF(text);
                        NetworkClient.queuePacket(packetWriter);
                        UiManager.openSimplePopup(this.sentMessage);
                    } else {
                        UiManager.openSimplePopup("\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\u3002");
                    }
                }
            }
        }
        // Runs after the popup has been opened, for OK and back alike.
        this.showCoreScreen();
        this.hide();
    }
}
