/*
 * Text-entry screen with OK and Cancel commands that reports the user's choice through a
 * BoolCallback. The public mode and params fields travel with the box for whoever handles the
 * callback.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ConfirmTextBox extends TextBox implements CommandListener {
   private Command okCommand;
   private Command cancelCommand;
   private BoolCallback callback;
   public Object[] params;
   public byte mode;

   public ConfirmTextBox(String title, String text, int maxSize, int constraints, BoolCallback callback, byte mode) {
      this(title, text, maxSize, constraints, callback);
      this.mode = mode;
   }

   public ConfirmTextBox(String title, String text, int maxSize, int constraints, BoolCallback callback) {
      super(title, text, maxSize, constraints);
      this.callback = callback;
      // In MIDP, Command type 4 is OK and type 3 is CANCEL, both at priority 1.
      okCommand = new Command("确定", 4, 1);
      cancelCommand = new Command("取消", 3, 1);
      addCommand(okCommand);
      addCommand(cancelCommand);
      setCommandListener(this);
   }

   /**
    * Commands are matched by reference, so any other command is ignored. The callback must be
    * non-null when a command fires.
    */
   public final void commandAction(Command cmd, Displayable disp) {
      if (cmd == okCommand) {
         callback.onConfirm(true);
      } else if (cmd == cancelCommand) {
         callback.onConfirm(false);
      }

   }
}
