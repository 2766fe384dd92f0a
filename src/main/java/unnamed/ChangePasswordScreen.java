/*
 * Lets the player change their password: onEnter builds a three-field form and subscribes to
 * type-163 packets, commandAction checks the fields and queues a type-162 packet, and onMessage
 * turns the result byte into an alert or, on 1, returns to the core screen with a popup. Success
 * also sets refreshPending, so the next onUpdate hides this screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChangePasswordScreen extends UiScreen implements ResponseHandler, CommandListener {
    private InputForm passwordForm;

    /**
     * Set to 1 on success; onUpdate then hides the screen.
     */
    private byte refreshPending;

    public final void onEnter() {
        this.passwordForm = new InputForm("更改密码");
        this.passwordForm.addConfirmCommand();
        this.passwordForm.addBackCommand();
        this.passwordForm.addTextField("输入原密码", "", 16, 65536);
        this.passwordForm.addTextField("输入新密码（2~16个字符，支持英文、数字和“_”）", "", 16, 65536);
        this.passwordForm.addTextField("确认新密码", "", 16, 65536);
        this.passwordForm.setCommandListener(this);
        showDisplayable(this.passwordForm);
        EventBus.addListener((short)163, this);
    }
    
    public final void onExit() {
        // Undoes the subscription made in onEnter.
        EventBus.removeListener((short)163, this);
    }
    
    public final void onUpdate() {
        if (this.refreshPending == 1) {
            hide();
        }
    }
    
    public final void paintScreen(Graphics g) {}
    
    public final void onKey(int keyCode) {}
    
    public final void onMessage(Packet msg) {
        switch (msg.type) {
            case 163:
                // Codes -4 to -1 each show an alert and leave the form open for another try; any
                // other code is ignored.
                switch (msg.readByte()) {
                    case -4:
                        showAlert("新密码输入有误（不符合密码输入规则）");
                        return;
                    case -3:
                        showAlert("两次密码输入不一致（服务器验证）");
                        return;
                    case -2:
                        showAlert("原密码输入错误");
                        return;
                    case -1:
                        showAlert("用户未找到");
                        return;
                    case 1:
                        showCoreScreen();
                        UiManager.openSimplePopup("您成功地修改了密码，下次登录时，请使用新密码。");
                        this.refreshPending = 1;
                        return;
                }
                return;
        } 
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // Commands that arrive before onEnter has built the form are ignored.
        if (this.passwordForm == null)
            return; 
        if (this.passwordForm.isConfirm(command) && displayable == this.passwordForm) {
            String oldPassword = this.passwordForm.getFieldText(0);
            String newPassword = this.passwordForm.getFieldText(1);
            String confirmPassword = this.passwordForm.getFieldText(2);
            // Checks run in order: blank old or new field, then new equal to old, then a
            // confirmation mismatch, and a packet is queued only when all pass. A blank
            // confirmation is caught by the mismatch test, since the new password is non-blank by
            // then.
            boolean isValid = (!TextList.isBlank(oldPassword) && !TextList.isBlank(newPassword));
            if (!isValid) {
                showAlert("原密码或新密码不能为空！");
            }  else if (newPassword.equals(oldPassword)) {
                showAlert("输入新密码为旧的：\t新旧密码不能相同，请重新录入。");
            } else if (!newPassword.equals(confirmPassword)) {
                showAlert("两次输入不匹配：\t请确认两次输入的密码一致");
            } else {
                PacketWriter packet = PacketWriter.obtain((short)162);
                // Fields are written in form order: old, new, confirmation.
                packet.writeUTF(oldPassword);
                packet.writeUTF(newPassword);
                packet.writeUTF(confirmPassword);
                NetworkClient.queuePacket(packet);
            } 
        } else if (this.passwordForm.isBack(command) && displayable == this.passwordForm) {
            // Back hides this screen and returns to the core screen without sending anything.
            hide();
            showCoreScreen();
        } 
    }
}
