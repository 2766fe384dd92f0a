/*
 * Wraps a MIDP Form so callers can build an entry screen from text fields, read-only string items
 * and two commands. Fields are then read or changed by position, and the command that fired is
 * recognised by identity.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form {
    private Command backCommand;
    private Command confirmCommand;

    public InputForm(String title) {
        super(title);
    }

    public final void addTextField(String label, String initialValue, int maxLength, int constraints) {
        this.append(new TextField(label, initialValue, maxLength, constraints));
    }

    private Command newCommand(String label, int commandType, int priority) {
        Command cmd = new Command(label, commandType, 1);
        this.addCommand(cmd);
        return cmd;
    }

    public final void addConfirmCommand() {
        // Command type 8 is Command.ITEM in MIDP, while the back command below uses Command.BACK
        // (2).
        this.confirmCommand = this.newCommand("确定", 8, 1);
    }

    public final void addBackCommand() {
        this.backCommand = this.newCommand("返回", 2, 1);
    }

    public final void setFieldLabel(int index, String label) {
        this.getField(index).setLabel(label);
    }

    /**
     * The index counts every appended item, string items included, so an index that points at a
     * StringItem makes this cast throw ClassCastException.
     */
    private TextField getField(int i) {
        return (TextField) get(i);
    }

    public final boolean isConfirm(Command cmd) {
        return cmd == this.confirmCommand;
    }

    public final boolean isBack(Command cmd) {
        return cmd == this.backCommand;
    }

    /**
     * Leading and trailing whitespace is trimmed, so a field holding only spaces reads as an empty
     * string.
     */
    public final String getFieldText(int index) {
        return this.getField(index).getString().trim();
    }

    public final void setFieldText(int index, String value) {
        this.getField(index).setString(value);
    }

    public final void addInfoItem(String label, String value) {
        this.append(new StringItem(label, value));
    }
}
