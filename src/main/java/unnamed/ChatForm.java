/*
 * Builds the LCDUI text-entry form for chat, with three set-ups. One constructor offers five
 * public channels plus a shout counter, one addresses a single private-chat target, and one is a
 * bare input confirmed with OK. Callers read contentField, channelGroup and targetId once a
 * command fires. They can also grow the text with appendText or add info rows with addItem.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form {

    /**
     * Public so a command listener can compare the fired command against these exact instances; in
     * MIDP a lower priority value ranks higher, so back (1) outranks send and OK (2).
     */
    public Command insertItemCommand = new Command("插入物品", Command.ITEM, 4);
    public Command insertTaskCommand = new Command("插入任务", Command.ITEM, 5);
    public Command insertEmojiCommand = new Command("插入表情", Command.ITEM, 6);
    public Command quickSpeakCommand = new Command("快速发言", Command.ITEM, 9);
    public Command okCommand = new Command("确定", Command.ITEM, 2);
    public Command sendCommand = new Command("发送", Command.ITEM, 2);
    public Command backCommand = new Command("返回", Command.BACK, 1);
    public TextField contentField;
    public ChoiceGroup channelGroup;
    /**
     * Set only by the private-chat constructor; the other constructors leave it 0.
     */
    public int targetId;
    private String initialText;
    private ChoiceGroup targetGroup;
    private String targetName;

    /**
     * Channel indices 0 to 4 are team, area, guild, faction and world chat, and index 0 starts
     * selected.
     */
    public ChatForm(String title, String text, byte type) {
        super(title);
        initialText = text;
        channelGroup = new ChoiceGroup("聊天频道", ChoiceGroup.EXCLUSIVE);
        contentField = new TextField("对话内容：(少于50字)", initialText, 50, TextField.ANY);
        append(contentField);
        channelGroup.append("[队伍聊]", null);
        channelGroup.append("[地区聊]", null);
        channelGroup.append("[帮派聊]", null);
        channelGroup.append("[阵营聊]", null);
        channelGroup.append("[世界聊]", null);
        channelGroup.setSelectedIndex(0, true);
        addCommand(quickSpeakCommand); // 快速发言
        addCommand(insertEmojiCommand); // 插入表情
        addCommand(backCommand);
        addCommand(insertTaskCommand); // 插入任务
        addCommand(insertItemCommand); // 插入物品
        addCommand(sendCommand);
        append(channelGroup);
        // A negative count hides the remaining-shouts line; zero or more shows it.
        if (ChatRoomStore.remainingShouts >= 0) {
            append(new StringItem("阵营喊话次数剩余：" + String.valueOf(ChatRoomStore.remainingShouts), ""));
        }
    }

    /**
     * The single channel entry and the single recipient entry both start selected, so this form
     * can only address targetName.
     */
    public ChatForm(String title, String text, String targetName, int targetId) {
        super(title);
        initialText = text;
        this.targetName = targetName;
        this.targetId = targetId;
        channelGroup = new ChoiceGroup("聊天频道", ChoiceGroup.EXCLUSIVE);
        contentField = new TextField("对话内容：(少于50字)", initialText, 50, TextField.ANY);
        append(contentField);
        channelGroup.append("[私聊]", null);
        targetGroup = new ChoiceGroup("发往", ChoiceGroup.EXCLUSIVE);
        targetGroup.append(this.targetName, null);
        channelGroup.setSelectedIndex(0, true);
        targetGroup.setSelectedIndex(0, true);
        addCommand(quickSpeakCommand); // 快速发言
        addCommand(insertEmojiCommand); // 插入表情
        addCommand(backCommand);
        addCommand(insertTaskCommand); // 插入任务
        addCommand(insertItemCommand); // 插入物品
        addCommand(sendCommand);
        append(channelGroup);
        append(targetGroup);
    }

    /**
     * A minimal prompt limited to 25 characters, with only OK and back.
     */
    public ChatForm(String title, String text) {
        super(title);
        initialText = text;
        contentField = new TextField("", initialText, 25, TextField.ANY);
        append(contentField);
        addCommand(okCommand);
        addCommand(backCommand);
    }

    /**
     * Index 1 is right after the text field, which is always item 0, so each new row appears above
     * rows added earlier.
     */
    public final void addItem(String title, String text) {
        insert(1, new StringItem(title, text));
    }

    public final void appendText(String appendText) {
        // When the text is null the appended text replaces it; otherwise it is concatenated, e.g.
        // "hi" plus "[x]" gives "hi[x]". Text longer than the field's maximum size makes setString
        // throw IllegalArgumentException.
        if (contentField.getString() == null) {
            contentField.setString(appendText);
            return;
        }
        contentField.setString(contentField.getString().concat(appendText));
    }
}
