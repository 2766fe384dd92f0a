/*
 * Builds a one-field input form for a phone number (mode 0) or an ID (mode 1), shows it, and on
 * confirm sends the entered text to the server with NetworkClient.queuePacket, as packet 1280 for
 * a phone number or 1290 for an ID. commandAction first switches the display to
 * JuiceMIDlet.coreThread. A rejected entry then opens a popup with this object as listener, and
 * onResult brings the form back when it gets true. A mode other than 0 or 1 adds no field and no
 * commands to the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import nox.midlet.JuiceMIDlet;

/**
 * Collects a phone number (mode 0) or an ID (mode 1). The attempt counters are static, so the
 * limit of three is shared across every instance. Neither field is NUMERIC: a NUMERIC field holds
 * only what Integer.parseInt takes, which 11 or 18 digits are not.
 */
public final class AccountInfoScreen implements ResultListener,
		CommandListener {
	/**
	 * Chooses both the field built in the constructor and the branch taken in commandAction; it is
	 * set once and never changed.
	 */
	private byte protectMode;
	private InputForm form;
	private static byte phoneAttempts;
	private static byte idAttempts;

	public AccountInfoScreen(byte mode) {
		form = new InputForm(
				"\u5BC6\u7801\u4FDD\u62A4");
		protectMode = mode;
		switch (protectMode) {
		case 1:
			form.addTextField(
					"\u8BF7\u8F93\u5165\u60A8\u7684\u8EAB\u4EFD\u8BC1\u4FE1\u606F",
					"", 18, TextField.ANY);
			form.addInfoItem(
					"",
					"\u7CFB\u7EDF\u5C06\u8BB0\u5F55\u60A8\u6240\u8F93\u5165\u7684\u6700\u8FD15\u6B21\u8BC1\u4EF6\u4FE1\u606F\uFF0C\u4F5C\u4E3A\u5BC6\u7801\u4FDD\u62A4\u7684\u51ED\u8BC1\u3002");
			form
					.addConfirmCommand();
			form
					.addBackCommand();
			break;
		case 0:
			form.addTextField(
					"\u8F93\u5165\u60A8\u7684\u624B\u673A\u53F7\uFF08\u5FC5\u586B\uFF09",
					"", 11, TextField.PHONENUMBER);
			form.addInfoItem(
					"",
					"\u624B\u673A\u53F7\u7801\u662F\u60A8\u53D6\u5F97\u65B0\u5BC6\u7801\u7684\u552F\u4E00\u9014\u5F84\uFF0C\u8BF7\u60A8\u8F93\u5165\u4F7F\u7528\u4E2D\u7684\u624B\u673A\u53F7\u7801\uFF0C\u82E5\u6709\u66F4\u6362\u8BF7\u53CA\u65F6\u53D8\u66F4\u3002");
			form
					.addConfirmCommand();
			form
					.addBackCommand();
			break;

		}
		form.setCommandListener(this);
		showScreen(form);
	}

	public final void commandAction(Command s, Displayable displayable) {
		// Switching away first means every path, including Back and the early returns, ends on
		// coreThread unless onResult later shows the form again.
		showScreen(JuiceMIDlet.coreThread);
		switch (protectMode) {
		case 0: {
			if (form.isConfirm(s)) {
				// The limit is checked before the text is validated, so after three sent numbers
				// even a well-formed entry is refused.
				if (phoneAttempts >= 3) {
					UiManager.openSimplePopup("请勿多次提交密码保护信息。");
					return;
				}
				String s1;
				// Only the exact length is checked, so a 10-character entry is refused and does
				// not count as an attempt.
				if ((s1 = form.getFieldText(0)) == null || s1.length() != 11) {
					UiManager.openCallbackPopup(
									"您的手机号录入有误请重新录入。",
									(short) -1, null, this,
									true);
					return;
				}
				PacketWriter packet;
				(packet = PacketWriter
						.obtain((short) 1280)).writeUTF(s1);
				NetworkClient.queuePacket(packet);
				// The counter goes up only after the packet is queued, so rejected entries never
				// use up an attempt.
				phoneAttempts++;
			}
			break;
		}
		case 1: {
			if (form.isConfirm(s)) {
				if (idAttempts >= 3) {
					UiManager.openSimplePopup("请勿多次提交密码保护信息。");
					return;
				}
				String s2;
				// Same exact-length rule as the phone branch, with 18 characters; the text goes
				// into the packet unchanged.
				if ((s2 = form.getFieldText(0)) == null || s2.length() != 18) {
					UiManager.openCallbackPopup(
									"您的证件信息录入有误请重新录入。",
									(short) -1, null, this,
									true);
					return;
				}
				PacketWriter packet1;
				(packet1 = PacketWriter
						.obtain((short) 1290)).writeUTF(s2);
				NetworkClient.queuePacket(packet1);
				idAttempts++;
			}
			break;
		}
		}
	}

	private static void showScreen(Displayable displayable) {
		if (displayable == null) {
			return;
		} else {
			JuiceMIDlet.dsp.setCurrent(displayable);
			return;
		}
	}

	/**
	 * A true flag shows the stored form again with its text, so the entry can be corrected; any
	 * other result leaves the screen that commandAction set.
	 */
	public final void onResult(boolean flag, int i, Object obj) {
		if (flag)
			showScreen(form);
	}
}
