/*
 * Runs the in-game mail screen as a small state machine held in `mode`. Mode 0 is a passing start
 * state that onUpdate turns into 1 (the paged mail list); 2 previews a mail being written, 3 shows
 * one received mail, and 4 shows the item picker for an attachment. Menu, soft-key and touch
 * actions arrive as key codes in onKey, and each either calls MailManager or moves between modes.
 * The compose form, the number prompt and the confirmation popups call back into commandAction,
 * onConfirm and onResult. onEnter registers for event 534 and pauses GameState, and onExit undoes
 * both, so the two calls must stay paired.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The four callback interfaces let this one object receive popup results (onResult), number-prompt
 * confirmations (onConfirm), server packets (onMessage) and commands from the compose form
 * (commandAction).
 */
public final class MailScreen extends UiScreen implements BoolCallback, ResultListener, ResponseHandler, CommandListener {
    /**
     * Built in onEnter and refilled from MailManager.listMails() by returnToList; its selected
     * index is the key used for every MailManager call on the list.
     */
    private PagedList mailList = null;
    /**
     * 0 = start or reset, which the next onUpdate turns into 1 = list, 2 = compose preview, 3 =
     * reading one mail, 4 = item picker; paint, update, options and touch handling all branch on
     * it.
     */
    public byte mode = 0;
    /**
     * Built lazily once by showComposeForm and then reused. Field 0 is the recipient, 1 the title
     * and 2 the body. resetToList drops it so that the next compose builds a fresh form.
     */
    private InputForm composeForm = null;
    /**
     * Last number prompt shown (gold or item count); its params array doubles as the pending
     * attachment that case 870 sends and paintMailDetail draws.
     */
    private ConfirmTextBox popupInput = null;
    /**
     * Item picker used in mode 4; kept after it closes so that onConfirm can read the chosen slot.
     */
    private ItemPickerDialog attachPanel;
    private DialogWindow navBar;
    /**
     * Left edge of the value column in the detail view; recomputed on every paint from the width
     * of a label.
     */
    private int textX;
    /**
     * Vertical cursor advanced row by row while paintMailDetail lays out the detail view.
     */
    private int curY;
    /**
     * When nonzero, sending a mail or backing out of compose or detail hides the whole screen
     * instead of returning to the list.
     */
    public byte autoReturn = 0;
    /**
     * Mail being answered; null means a new mail, which changes which form field is required and
     * which MailManager send call is used.
     */
    private ChatNameInfo replyTo = null;
    /**
     * Mail shown in mode 3; onUpdate loads it lazily from the list selection when it is null.
     */
    private ChatNameInfo viewedMail = null;
    /**
     * Scrolling text area shared by the compose preview (mail body) and the reading view (mail
     * content); its y is repositioned on each paint.
     */
    private InfoPanel contentView = null;
    /**
     * Per-column settings handed to mailList.setColumns in onEnter; the three arrays line up by
     * index, one entry per column.
     */
    private int[] columnWidths;
    private int[] columnColors;
    private int[] columnSizes;
    private byte[] columnAligns;
    private Image[] images;

    /**
     * Undoes onEnter: stops listening for event 534 and resumes the game state paused on entry.
     */
    @Override
    public final void onExit() {
        EventBus.removeListener((short) 534, this);
        GameState.instance.resume();
    }

    @Override
    public final void onKey(int keyCode) {
        // Key codes come from menu ids, soft keys and handleTouch; ids listed in showOptions
        // (820–980) are menu entries, while the larger codes are control keys.
        switch (keyCode) {
            case 0:
                // Key 0 only flips the navigation bar label, and showOptions flips it the same way
                // when it opens a menu.
                this.navBar.toggleButtonLabel();
                return;
            case 820:
                this.replyTo = null;
                // New mail: replyTo is cleared first so that case 870 requires a typed recipient
                // and uses sendMail rather than replyMail.
                this.showComposeForm("");
                return;
            case 823: {
                ChatNameInfo selectedMail = MailManager.getMail(this.mailList.getSelectedIndex());
                if (selectedMail != null) {
                    // Viewing a player passes its id through a static field, so it must be set
                    // before the screen is opened.
                    PlayerViewScreen.playerId = selectedMail.id;
                    UiManager.openUI("UIViewPlayer");
                }
                return;
            }
            default:
                break;
            case 830: {
                ChatNameInfo replyRecipient = null;
                try {
                    // The reply target depends on where the user is: the list selection in mode 1,
                    // the open mail in mode 3; in any other mode it stays null and the user gets a
                    // popup.
                    if (this.mode == 1) {
                        replyRecipient = MailManager.getMail(this.mailList.getSelectedIndex());
                    } else if (this.mode == 3) {
                        replyRecipient = this.viewedMail;
                    }
                    if (replyRecipient == null) {
                        UiManager.createPopup("无法回复该邮件！", 3000);
                    } else {
                        this.replyTo = replyRecipient;
                        this.showComposeForm(this.replyTo.playerName);
                    }
                    return;
                }
                catch (Exception e) {
                    System.out.println("UIMail.replyMail() 获取原发信人出错！");
                    // If looking up the original sender throws, compose still opens, with an empty
                    // recipient.
                    this.showComposeForm("");
                    return;
                }
            }
            case 840:
                this.readMail();
                return;
            case 850: {
                ChatNameInfo mailInfo = MailManager.getMail(this.mailList.getSelectedIndex());
                if (mailInfo != null) {
                    // Mails with camp 2 or with an attachment still present go through a
                    // confirmation popup with tag 8; onResult then performs the same steps as the
                    // direct path below.
                    if (mailInfo.camp == 2) {
                        UiManager.openCallbackPopup("该信件为收藏信件，是否确认删除？", (short) 8, null, this, true);
                        return;
                    }
                    if (mailInfo.ownerInfo != null) {
                        UiManager.openCallbackPopup("该信件包含未收取的附件，是否确认删除？", (short) 8, null, this, true);
                        return;
                    }
                    MailManager.takeAttachment(this.mailList.getSelectedIndex());
                    // Leaving the reading view forces list mode and the list frame so that the
                    // screen does not stay on a mail that was just acted on.
                    if (this.mode != 1) {
                        this.mode = 1;
                        this.navBar.setFrame(DialogWindow.FRAME_7);
                    }
                }
                return;
            }
            case 860:
                // Tag 6 routes the user's answer to onResult, which calls MailManager.clearMails
                // only on confirmation.
                UiManager.openCallbackPopup("清空邮件后将不能恢复，确定清空？", (short) 6, null, this, true);
                return;
            case 870: {
                Object[] attachments = null;
                // The attachment, if any, is whatever the last confirmed prompt stored in params;
                // a null popupInput means sending without one.
                if (this.popupInput != null) {
                    attachments = this.popupInput.params;
                }
                String subject = this.composeForm.getFieldText(1);
                // A title is required in both cases; a recipient is required only for a new mail,
                // since a reply addresses replyTo.id.
                if (subject != null && !subject.trim().equals("")) {
                    if (this.replyTo == null) {
                        String recipient = this.composeForm.getFieldText(0);
                        if (recipient == null || recipient.trim().equals("")) {
                            UiManager.createPopup("请输入收信人姓名", 3000);
                            return;
                        }
                        MailManager.sendMail(this.composeForm.getFieldText(0), this.composeForm.getFieldText(1), this.composeForm.getFieldText(2), attachments);
                    } else {
                        MailManager.replyMail(this.replyTo.id, this.composeForm.getFieldText(1), this.composeForm.getFieldText(2), attachments);
                    }
                    if (this.autoReturn != 0) {
                        this.hide();
                    }
                    this.attachPanel = null;
                    // Mode 0 rather than 1, so the next onUpdate switches back to the list and
                    // resets the frame.
                    this.mode = 0;
                    this.navBar.setFrame(DialogWindow.FRAME_7);
                    return;
                }
                UiManager.createPopup("请输入邮件标题", 3000);
                return;
            }
            case 880:
                if (this.composeForm != null) {
                    this.showDisplayable(this.composeForm);
                }
                return;
            case 890: {
                // Submenu with ids 910 (item) and 920 (gold), which come back into this switch
                // through the Menu2 callback.
                int[] menuIds = {910, 920};
                String[] menuLabels = {"\u6dfb\u52a0\u7269\u54c1", "\u6dfb\u52a0\u91d1\u94b1"};
                Menu2 menu = new Menu2(menuIds, menuLabels, this);
                this.navBar.toggleButtonLabel();
                UiManager.pushWindow(menu);
                return;
            }
            case 900:
                // Dropping the prompt also drops its params, which removes the pending attachment;
                // showOptions locks this entry when no attachment exists.
                this.popupInput = null;
                return;
            case 910:
                this.promptAttachment((byte) 2);
                return;
            case 920:
                this.promptAttachment((byte) 1);
                return;
            case 940:
                MailManager.retrieveAttachment(this.viewedMail);
                return;
            case 950:
            // Both codes return to the list without the full reset done by resetToList, so the
            // compose form and attachment state survive.
            case 17000:
                this.returnToList();
                return;
            case 960:
                MailManager.reportMail(this.mailList.getSelectedIndex());
                return;
            case 970:
                // 'F' and 'B' are passed with the sender's name to FriendList.sendAddByName; menu
                // ids 970 and 980 map to them.
                this.flagMail('F');
                return;
            case 980:
                this.flagMail('B');
                return;
            case 10000:
                // The select key only opens a mail when the list has items.
                if (this.mailList.getItems() == null) {
                    return;
                }
                this.readMail();
                return;
            case 11000:
            case 29000:
                this.showOptions();
                return;
            case 15000:
            case 25000:
                this.promptItemCount();
                return;
            case 26000:
                // Closes the picker without choosing and goes back to the compose preview;
                // attachPanel is cleared so that the next item attachment builds a new picker.
                UiManager.closeWindow(this.attachPanel);
                this.attachPanel = null;
                this.mode = 2;
        }
    }

    /**
     * Does nothing when no mail is selected.
     */
    private void flagMail(char marker) {
        ChatNameInfo selectedMail = MailManager.getMail(this.mailList.getSelectedIndex());
        if (selectedMail == null) {
            return;
        }
        FriendList.sendAddByName(selectedMail.playerName, marker);
    }

    private void promptItemCount() {
        // The picker's selected slot indexes straight into GameItemManager.ownedItems; an empty
        // slot or a zero count opens no prompt.
        Item selectedItem = GameItemManager.ownedItems[this.attachPanel.getSelectedSlot()];
        if (selectedItem == null || selectedItem.count <= 0) {
            return;
        }
        // Bound items are refused with a simple popup before any quantity is asked for.
        if (selectedItem.bound) {
            UiManager.openSimplePopup("\u60a8\u4e0d\u80fd\u6dfb\u52a0\u5df2\u7ed1\u5b9a\u7684\u7269\u54c1\u4e3a\u9644\u4ef6");
            return;
        }
        int maxCount = GameItemManager.ownedItems[this.attachPanel.getSelectedSlot()].count;
        // The prompt shows the range 1 to the stack size, e.g. "[1~5]" for five items, starts at
        // "1", and carries mode 2 so that onConfirm parses it as an item quantity.
        this.popupInput = new ConfirmTextBox("\u8bf7\u8f93\u5165\u6570\u91cf[1~" + maxCount + "]", "1", 8, 2, this, (byte) 2);
        this.showDisplayable(this.popupInput);
    }

    private void promptAttachment(byte attachType) {
        // Type 2 (items) reuses an existing picker, refreshing its contents, and switches to mode
        // 4 so that paint and update go to the picker.
        if (attachType == 2) {
            if (this.attachPanel == null) {
                this.attachPanel = new ItemPickerDialog(this, (byte) 3);
            } else {
                this.attachPanel.refreshItems();
            }
            UiManager.addWindow(this.attachPanel);
            this.mode = 4;
        } else if (attachType == 1) {
            // Type 1 (gold) shows the player's current gold as the upper bound in the prompt and
            // tags it mode 1; the limits are enforced later in onConfirm.
            this.popupInput = new ConfirmTextBox("\u8bf7\u8f93\u5165\u91d1\u5e01\u6570\u91cf[0~" + GameState.instance.gold + "]", "1", 16, 2, this, (byte) 1);
            this.showDisplayable(this.popupInput);
        }
    }

    private void returnToList() {
        // Without a list, nothing changes; otherwise the open mail is forgotten and the list
        // reloaded so that changes made by MailManager show up.
        if (this.mailList != null) {
            this.viewedMail = null;
            this.mailList.setItems(MailManager.listMails());
            if (this.mode != 1) {
                this.mode = 1;
                this.navBar.setFrame(DialogWindow.FRAME_7);
            }
        }
    }

    private void readMail() {
        // The selected index goes to MailManager.deleteMail, and the switch to mode 3 makes the
        // next onUpdate load viewedMail from the same selection.
        MailManager.deleteMail(this.mailList.getSelectedIndex());
        this.mode = 3;
        this.navBar.setFrame(DialogWindow.FRAME_15);
        this.navBar.caption = "\u9605\u8bfb\u90ae\u4ef6";
    }

    public final void showComposeForm(String recipientName) {
        // The form is created once, with field lengths 7, 10 and 50, and reused on later calls;
        // only the first call's recipient goes into the constructor.
        if (this.composeForm == null) {
            this.composeForm = new InputForm("\u90ae\u4ef6\u4fe1\u606f");
            this.composeForm.addConfirmCommand();
            this.composeForm.addBackCommand();
            this.composeForm.addTextField("\u6536\u4ef6\u4eba", recipientName, 7, 0);
            this.composeForm.addTextField("\u6807\u9898", "", 10, 0);
            this.composeForm.addTextField("\u5185\u5bb9", "", 50, 0);
            this.composeForm.setCommandListener(this);
        }
        // Every call rewrites all three fields so that a reused form never keeps an earlier
        // recipient, title or body; a blank name becomes "".
        if (TextList.isBlank(recipientName)) {
            this.composeForm.setFieldText(0, "");
        } else {
            this.composeForm.setFieldText(0, recipientName);
        }
        this.composeForm.setFieldText(1, "");
        this.composeForm.setFieldText(2, "");
        // Clearing params detaches any attachment left from an earlier mail, while the prompt
        // object itself is kept.
        if (this.popupInput != null) {
            this.popupInput.params = null;
        }
        this.showDisplayable(this.composeForm);
    }

    private void showOptions() {
        // In modes 0 and 4 neither switch branch runs, so both arrays stay empty and the pushed
        // menu has no entries.
        int[] menuIds = new int[0];
        String[] menuLabels = new String[0];
        byte[] lockedItems = null;
        ChatNameInfo mail;
        switch (this.mode) {
            case 1:
                mail = MailManager.getMail(this.mailList.getSelectedIndex());
                // An empty list or a missing selection allows only writing a new mail.
                if (this.mailList.getItems() == null || mail == null) {
                    menuIds = new int[]{820};
                    menuLabels = new String[]{"\u5199\u65b0\u90ae\u4ef6"};
                } else if (mail.id > 0) {
                    menuIds = new int[]{840, 830, 820, 823, 850, 970, 980, 860};
                    menuLabels = new String[]{"\u9605\u8bfb\u90ae\u4ef6", "\u56de\u590d\u90ae\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u5220\u9664\u90ae\u4ef6", "\u52a0\u4e3a\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6", "\u6e05\u7a7a\u90ae\u7bb1"};
                } else {
                    menuIds = new int[]{840, 820, 850};
                    menuLabels = new String[]{"\u9605\u8bfb\u90ae\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u5220\u9664\u90ae\u4ef6"};
                }
                break;
            case 2:
                menuIds = new int[]{870, 880, 890, 900};
                menuLabels = new String[]{"\u53d1\u9001\u90ae\u4ef6", "\u7f16\u8f91\u90ae\u4ef6", "\u6dfb\u52a0\u9644\u4ef6", "\u5220\u9664\u9644\u4ef6"};
                // lockedItems matches menuIds by position, so the fourth entry locks 900 (remove
                // attachment) whenever no attachment is pending.
                if (this.popupInput == null || this.popupInput.params == null) {
                    lockedItems = new byte[]{0, 0, 0, 1};
                }
                break;
            case 3:
                // Without an open mail, no menu is shown and the nav label is not flipped.
                if (this.viewedMail == null) {
                    return;
                }
                if (this.viewedMail.id > 0) {
                    // In reading mode the entries are chosen in layers: a positive id adds the
                    // player actions, an attachment adds 940 at the front, and camp 2 removes 960.
                    if (this.viewedMail.ownerInfo != null) {
                        menuIds = new int[]{940, 830, 820, 960, 823, 850, 970, 980};
                        menuLabels = new String[]{"\u6536\u53d6\u9644\u4ef6", "\u56de\u590d\u90ae\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u6536\u85cf\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u5220\u9664\u90ae\u4ef6", "\u52a0\u4e3a\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6"};
                        if (this.viewedMail.camp == 2) {
                            menuIds = new int[]{940, 830, 820, 823, 850, 970, 980};
                            menuLabels = new String[]{"\u6536\u53d6\u9644\u4ef6", "\u56de\u590d\u90ae\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u5220\u9664\u90ae\u4ef6", "\u52a0\u4e3a\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6"};
                        }
                    } else {
                        menuIds = new int[]{830, 820, 960, 823, 850, 970, 980};
                        menuLabels = new String[]{"\u56de\u590d\u90ae\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u6536\u85cf\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u5220\u9664\u90ae\u4ef6", "\u52a0\u4e3a\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6"};
                        if (this.viewedMail.camp == 2) {
                            menuIds = new int[]{830, 820, 823, 850, 970, 980};
                            menuLabels = new String[]{"\u56de\u590d\u90ae\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u5220\u9664\u90ae\u4ef6", "\u52a0\u4e3a\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6"};
                        }
                    }
                } else if (this.viewedMail.ownerInfo != null) {
                    menuIds = new int[]{940, 820, 960, 850};
                    menuLabels = new String[]{"\u6536\u53d6\u9644\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u6536\u85cf\u90ae\u4ef6", "\u5220\u9664\u90ae\u4ef6"};
                    if (this.viewedMail.camp == 2) {
                        menuIds = new int[]{940, 820, 850};
                        menuLabels = new String[]{"\u6536\u53d6\u9644\u4ef6", "\u5199\u65b0\u90ae\u4ef6", "\u5220\u9664\u90ae\u4ef6"};
                    }
                } else {
                    menuIds = new int[]{820, 960, 850};
                    menuLabels = new String[]{"\u5199\u65b0\u90ae\u4ef6", "\u6536\u85cf\u90ae\u4ef6", "\u5220\u9664\u90ae\u4ef6"};
                    if (this.viewedMail.camp == 2) {
                        menuIds = new int[]{820, 850};
                        menuLabels = new String[]{"\u5199\u65b0\u90ae\u4ef6", "\u5220\u9664\u90ae\u4ef6"};
                    }
                }
        }
        // The menu reports the chosen id back through onKey, since this screen is passed as its
        // listener.
        Menu2 menu = new Menu2(menuIds, menuLabels, this);
        if (lockedItems != null) {
            menu.setItemLocked(lockedItems);
        }
        UiManager.pushWindow(menu);
        this.navBar.toggleButtonLabel();
    }

    @Override
    public final void paintScreen(Graphics g) {
        // The nav bar is always drawn first, so each mode's content paints over it.
        this.navBar.paint(g);
        switch (this.mode) {
            case 1:
                if (this.mailList != null) {
                    this.mailList.paint(g);
                }
                break;
            // Modes 2 and 3 share one layout routine, which branches on mode itself.
            case 2:
                this.paintMailDetail(g);
                break;
            case 3:
                this.paintMailDetail(g);
                break;
            case 4:
                if (this.attachPanel != null) {
                    this.attachPanel.paintScreen(g);
                }
        }
    }

    private void paintMailDetail(Graphics g) {
        // The layout starts at y = 80 on every paint. With a font height of 20 and no attachment,
        // the sender or recipient row sits at 80, the title at 100, the content label at 120 and
        // the content view at 140.
        this.curY = 80;
        // The value column starts after the width of a label string plus the left margin, so
        // values line up no matter how wide each label is.
        this.textX = GraphicUtil.stringWidth("\u6536\u4ef6\u4eba\u957f") + GraphicUtil.marginX;
        int lineHeight = GraphicUtil.fontHeight;
        // The clip is set to the content area, 10 pixels wider than contentWidth.
        setClip(g, GraphicUtil.marginX, GraphicUtil.marginY, GraphicUtil.contentWidth + 10, GraphicUtil.contentHeight);
        if (this.mode == 3) {
            if (this.viewedMail != null) {
                g.setColor(16771584);
                GraphicUtil.drawText(g, "\u53d1\u4ef6\u4eba\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
                g.setColor(7929600);
                GraphicUtil.drawWrappedText(g, this.viewedMail.playerName, this.textX, this.curY, ANCHOR_LEFT, 230);
                this.curY += lineHeight;
                g.setColor(16771584);
                GraphicUtil.drawText(g, "\u6807\u3000\u9898\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
                GraphicUtil.setColor(g, 16114344);
                GraphicUtil.drawWrappedText(g, this.viewedMail.title, this.textX, this.curY, ANCHOR_LEFT, 230);
                this.curY += lineHeight;
                Attachment attachment = this.viewedMail.ownerInfo;
                if (attachment != null) {
                    g.setColor(16771584);
                    GraphicUtil.drawText(g, "\u9644\u3000\u4ef6\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
                    g.setColor(7929600);
                    // Type 1 attachments are drawn as an icon with the amount as text; other types
                    // are drawn as an item icon with a count badge and a name.
                    if (attachment.type == 1) {
                        IconRenderer.drawIcon(attachment.iconType, g, this.textX + 40, this.curY + 2, -1, 0, attachment.iconIndex, true);
                        GraphicUtil.drawText(g, "" + attachment.amount, this.textX + 80, this.curY, ANCHOR_LEFT);
                    } else {
                        Item item;
                        // Name and quality are filled from GameItemManager only when the name is
                        // still null, and cached on the attachment so that later paints skip the
                        // lookup.
                        if (attachment.itemName == null && (item = GameItemManager.findItem(attachment.itemType, attachment.itemId)) != null) {
                            attachment.itemName = item.name;
                            attachment.quality = item.rarity;
                        }
                        if (attachment.quality > 0) {
                            this.setColor(g, Item.colorOf(attachment.quality));
                        }
                        IconRenderer.drawIconWithBadge(attachment.iconType, g, this.textX + 15, this.curY - 5, -1, 0, attachment.iconIndex, true, (byte) attachment.amount);
                        this.setColor(g, Item.colorOf(attachment.quality));
                        GraphicUtil.drawWrappedText(g, attachment.itemName, this.textX + 50, this.curY, ANCHOR_LEFT, 100);
                    }
                    // An attachment row adds a full icon cell height instead of a text line, which
                    // pushes the content label and view further down.
                    this.curY += IconRenderer.cellHeight;
                }
                g.setColor(16771584);
                GraphicUtil.drawText(g, "\u5185\u3000\u5bb9\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
                this.setColor(g, 16114344);
                if (this.contentView != null) {
                    // The content view is placed one line below the content label each frame, so
                    // it follows the rows above it.
                    this.contentView.y = (short) (this.curY + lineHeight);
                    this.contentView.paint(g);
                }
                this.curY += lineHeight;
                g.setColor(16771584);
                // Send and expiry times are placed 70 pixels above the bottom of the view instead
                // of following curY; expiry is right-aligned and drawn only when remark is not
                // null.
                GraphicUtil.drawText(g, "发送时间：" + this.viewedMail.tag, GraphicUtil.marginX, MainGameCanvas.viewHeight - 70, ANCHOR_LEFT);
                if (this.viewedMail.remark != null) {
                    GraphicUtil.drawText(g, "到期时间：" + this.viewedMail.remark, MainGameCanvas.viewWidth - GraphicUtil.marginX, MainGameCanvas.viewHeight - 70, ANCHOR_RIGHT);
                }
                return;
            }
        } else if (this.mode == 2) {
            g.setColor(16771584);
            GraphicUtil.drawText(g, "\u6536\u4ef6\u4eba\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
            g.setColor(7929600);
            // The preview reads the recipient and title straight from the compose form, so edits
            // made there show up on the next paint.
            GraphicUtil.drawWrappedText(g, this.composeForm.getFieldText(0), this.textX, this.curY, ANCHOR_LEFT, 230);
            this.curY += lineHeight;
            this.setColor(g, 16771584);
            GraphicUtil.drawText(g, "\u6807\u3000\u9898\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
            g.setColor(7929600);
            GraphicUtil.drawWrappedText(g, this.composeForm.getFieldText(1), this.textX, this.curY, ANCHOR_LEFT, 230);
            this.curY += lineHeight;
            if (this.popupInput != null && this.popupInput.params != null) {
                // params[0] is always the Attachment; item attachments also carry the picker slot
                // as params[1].
                Attachment attachment = (Attachment) this.popupInput.params[0];
                if (attachment != null) {
                    GraphicUtil.setColor(g, 16771584);
                    GraphicUtil.drawText(g, "\u9644\u3000\u4ef6\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
                    if (attachment.type == 1) {
                        IconRenderer.drawIcon(attachment.iconType, g, this.textX + 20, this.curY + 3, -1, 0, attachment.iconIndex, true);
                        GraphicUtil.drawWrappedText(g, " " + attachment.amount, this.textX + 40, this.curY, 0, this.getWidth2());
                    } else {
                        Item item;
                        if (attachment.itemName == null && (item = GameItemManager.findItem(attachment.itemType, attachment.itemId)) != null) {
                            attachment.itemName = item.name;
                            attachment.quality = item.rarity;
                        }
                        if (attachment.quality > 0) {
                            this.setColor(g, Item.colorOf(attachment.quality));
                        }
                        IconRenderer.drawIconWithBadge(attachment.iconType, g, this.textX + 15, this.curY - 5, -1, 0, attachment.iconIndex, true, (byte) attachment.amount);
                        this.setColor(g, Item.colorOf(attachment.quality));
                        GraphicUtil.drawWrappedText(g, attachment.itemName, this.textX + 55, this.curY, 0, 100);
                    }
                    this.curY += IconRenderer.cellHeight;
                }
            }
            g.setColor(16771584);
            // The clip is widened to the whole view before the content label and text are drawn.
            this.setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
            GraphicUtil.drawText(g, "\u5185\u3000\u5bb9\uff1a", GraphicUtil.marginX, this.curY, ANCHOR_LEFT);
            this.setColor(g, 16114344);
            if (this.contentView != null) {
                this.contentView.y = (short) (this.curY + lineHeight);
                this.contentView.paint(g);
            }
        }
    }

    @Override
    public final void onEnter() {
        // Each entry rebuilds the nav bar and the list from MailManager, so the screen always
        // opens in list form with current mails.
        this.navBar = new DialogWindow(DialogWindow.FRAME_7, "\u90ae\u4ef6\u5217\u8868");
        this.mailList = new PagedList(GraphicUtil.marginX + 10, GraphicUtil.marginY, this.getWidth2() - 120, 220, this.getWidth2() - 20, 24, MailManager.listMails(), this);
        this.mailList.pagerVisible = true;
        // Three columns; the arrays line up by index and are passed together to setColumns.
        this.columnWidths = new int[]{70, 130, 200};
        this.columnColors = new int[]{0, 0, 16554754};
        this.columnSizes = new int[]{60, 100, 300};
        this.columnAligns = new byte[]{1, 0, 0};
        this.mailList.setColumns(this.columnWidths, this.columnColors, this.columnSizes, this.columnAligns);
        // Paired with onExit, which removes the listener and resumes the game state.
        EventBus.addListener((short) 534, this);
        GameState.instance.pause();
        this.textX = 70;
        this.curY = 40;
        SpriteSheet sprite = GameResources.getSprite(GameResources.MAIL_SPRITES);
        // Every frame of the mail sprite sheet is copied into the images array, in order.
        this.images = new Image[sprite.frameCount];
        for (int idx = 0; idx < this.images.length; ++idx) {
            this.images[idx] = sprite.getFrame(idx);
        }
    }

    @Override
    public final void onUpdate() {
        switch (this.mode) {
            // Case 0 has no break: after switching to list mode it falls into case 1 and handles
            // list input in the same frame.
            case 0: {
                if (this.mailList != null) {
                    this.mode = 1;
                    this.navBar.setFrame(DialogWindow.FRAME_7);
                }
            }
            case 1: {
                if (this.mailList == null) break;
                this.mailList.handleInput();
                break;
            }
            case 2: {
                if (this.contentView != null) {
                    this.contentView.update();
                }
                this.handleSoftKeys();
                break;
            }
            case 3: {
                if (this.viewedMail == null) {
                    // The open mail is loaded on the first update in mode 3, after readMail has
                    // switched mode; the content view is created lazily and filled with guildName
                    // as the mail body.
                    this.viewedMail = MailManager.getMail(this.mailList.getSelectedIndex());
                    if (this.contentView == null) {
                        this.createContentView();
                    }
                    this.contentView.setText(this.viewedMail.guildName);
                }
                if (this.contentView != null) {
                    this.contentView.update();
                }
                this.handleSoftKeys();
                break;
            }
            case 4: {
                if (this.attachPanel == null) break;
                this.attachPanel.onUpdate();
            }
        }
        // Code 10 backs out: from the list it hides the screen, from the picker it returns to the
        // compose preview; in other modes it does nothing here.
        if (this.checkInput(10, true)) {
            if (this.mode == 1) {
                this.hide();
            } else if (this.mode == 4) {
                this.mode = 2;
                this.navBar.setFrame(DialogWindow.FRAME_15);
            }
        }
        // All key states are cleared each frame, so one press is handled only in the frame it
        // arrives.
        KeyState.clearAll();
    }

    private void handleSoftKeys() {
        // Code 9 opens the options menu and code 10 runs the full reset back to the list.
        if (this.checkInput(9, true)) {
            this.showOptions();
        }
        if (this.checkInput(10, true)) {
            this.resetToList();
        }
    }

    /**
     * Unlike returnToList, this discards the open mail, the compose form, the picker and the
     * pending attachment, and sets mode 0 so that the next onUpdate finishes the switch to the
     * list.
     */
    private void resetToList() {
        this.returnToList();
        this.mode = 0;
        this.navBar.setFrame(DialogWindow.FRAME_7);
        this.viewedMail = null;
        this.composeForm = null;
        this.attachPanel = null;
        this.popupInput = null;
        this.navBar.caption = "\u90ae\u4ef6\u5217\u8868";
        if (this.autoReturn != 0) {
            this.hide();
        }
    }

    @Override
    public final void commandAction(Command cmd, Displayable source) {
        // Commands are only acted on while the compose form exists; both branches end by returning
        // to the game canvas.
        if (this.composeForm != null) {
            if (this.composeForm.isConfirm(cmd) && source == this.composeForm) {
                // For a new mail, a recipient equal to the player's own name is refused with a
                // popup; a reply skips this check because its recipient comes from replyTo.
                if (this.replyTo == null && this.composeForm.getFieldText(0).equals(GameState.instance.name)) {
                    UiManager.createPopup("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u9001\u90ae\u4ef6", 3000);
                } else {
                    // Confirming moves to the preview in mode 2, with a caption that depends on
                    // whether this is a reply, and loads the body text into the shared content
                    // view.
                    this.mode = 2;
                    this.navBar.setFrame(DialogWindow.FRAME_15);
                    this.navBar.caption = this.replyTo == null ? "\u4e66\u5199\u90ae\u4ef6" : "\u56de\u590d\u90ae\u4ef6";
                    if (this.contentView == null) {
                        this.createContentView();
                    }
                    this.contentView.setText(this.composeForm.getFieldText(2));
                }
            } else if (this.composeForm.isBack(cmd) && source == this.composeForm && this.autoReturn != 0) {
                this.hide();
            }
            this.showCoreScreen();
        }
    }

    private void createContentView() {
        // The content view sits at the left margin with the full content width and a height of
        // 150; its y of 155 is overwritten on each paint.
        this.contentView = new InfoPanel();
        this.contentView.x = GraphicUtil.marginX;
        this.contentView.y = 155;
        this.contentView.height = 150;
        this.contentView.width = (short) GraphicUtil.contentWidth;
    }

    @Override
    public final void onResult(boolean confirmed, int tag, Object param) {
        // Tag 7 opens a blank compose whatever the answer; tags 6 and 8 act only on confirmation.
        if (tag == 7) {
            this.showComposeForm("");
        } else if (tag == 6) {
            if (confirmed && this.mailList != null) {
                MailManager.clearMails();
            }
        } else if (tag == 8 && confirmed) {
            // Same steps as the direct path in onKey case 850, reached after the user confirms the
            // warning popup.
            MailManager.takeAttachment(this.mailList.getSelectedIndex());
            if (this.mode != 1) {
                this.mode = 1;
                this.navBar.setFrame(DialogWindow.FRAME_7);
            }
        }
    }

    @Override
    public final void onConfirm(boolean confirmed) {
        String inputText;
        // A missing prompt or blank input only returns to the canvas; a blank entry leaves any
        // earlier params as they were.
        if (this.popupInput == null) {
            this.showCoreScreen();
            return;
        }
        if (TextList.isBlank(inputText = this.popupInput.getString())) {
            this.showCoreScreen();
            return;
        }
        // The prompt's mode tells which kind it was: 1 is gold, set in promptAttachment, and 2 is
        // an item count, set in promptItemCount.
        if (this.popupInput.mode == 1) {
            if (confirmed) {
                try {
                    int amount = Integer.parseInt(inputText);
                    if (amount <= 0) {
                        UiManager.createPopup("\u8bf7\u8f93\u5165\u5927\u4e8e0\u7684\u6574\u6570", 3000);
                        this.showCoreScreen();
                        return;
                    }
                    // Gold limits in order: more than the player holds, then more than 5000000.
                    // With 1000 gold, entering 1500 gives the not-enough-gold popup and leaves
                    // params unchanged.
                    if (amount > GameState.instance.gold) {
                        UiManager.createPopup("\u91d1\u5e01\u4e0d\u8db3\uff01", 3000);
                    } else if (amount > 5000000) {
                        UiManager.createPopup("\u91d1\u5e01\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e5000000", 3000);
                    } else if (amount <= 0) {
                        UiManager.createPopup("\u8bf7\u8f93\u5165\u5927\u4e8e0\u7684\u6570\u503c\uff01", 3000);
                    } else {
                        // A gold attachment is type 1 with the coin icon and only an amount; it
                        // replaces any earlier attachment in params.
                        Attachment attachment = new Attachment();
                        attachment.type = 1;
                        attachment.iconType = GameResources.COIN_ICON_TYPE;
                        attachment.iconIndex = 0;
                        attachment.amount = amount;
                        Object[] params = new Object[]{attachment};
                        this.popupInput.params = params;
                    }
                } catch (NumberFormatException e) {
                    System.out.println("UIMail.closePopInput()");
                    e.printStackTrace();
                    // Input that does not parse shows an error popup with tag -1 and no callback.
                    UiManager.openCallbackPopup("\u60a8\u7684\u8f93\u5165\u6709\u8bef\uff01", (short) -1, null, null, false);
                    this.showCoreScreen();
                    return;
                }
            }
        } else if (this.popupInput.mode == 2 && confirmed) {
            if (this.attachPanel == null) {
                this.showCoreScreen();
                return;
            }
            int qty = Integer.parseInt(inputText);
            if (qty <= 0) {
                UiManager.createPopup("\u8bf7\u8f93\u5165\u5927\u4e8e0\u7684\u6574\u6570", 3000);
                this.showCoreScreen();
                return;
            }
            // The slot is read again from the picker, so the item is checked at confirm time
            // rather than when the prompt opened.
            Item selectedItem = GameItemManager.ownedItems[this.attachPanel.getSelectedSlot()];
            if (selectedItem == null) {
                System.out.println("UIMail.closePopInput() \u672a\u627e\u5230\u9644\u4ef6");
            } else {
                // Asking for more than the stack holds, e.g. 6 from a stack of 5, is refused and
                // the attachment is not changed.
                if (qty > selectedItem.count) {
                    UiManager.createPopup("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u7269\u54c1", 3000);
                    this.showCoreScreen();
                    return;
                }
                Attachment attachment = new Attachment();
                attachment.type = 2;
                attachment.itemType = selectedItem.type;
                attachment.itemId = selectedItem.id;
                attachment.iconType = selectedItem.getKind();
                attachment.iconIndex = selectedItem.index;
                attachment.amount = qty;
                // The picker slot is stored next to the attachment as params[1].
                Object[] params = new Object[]{attachment, new Integer(this.attachPanel.getSelectedSlot())};
                this.popupInput.params = params;
                this.mode = 2;
                this.navBar.setFrame(DialogWindow.FRAME_15);
            }
        }
        this.showCoreScreen();
        // The picker window is closed but the field keeps it, so a later item attachment reuses it
        // after refreshItems.
        if (this.attachPanel != null) {
            UiManager.closeWindow(this.attachPanel);
        }
    }

    @Override
    public final void onMessage(Packet response) {
        switch (response.type) {
            // the server refreshed the mail list
            case 534: {
                // The open mail and the reply target are dropped and the screen returns to list
                // mode with the list caption; the list itself is not reloaded here.
                this.viewedMail = null;
                this.replyTo = null;
                this.mode = 1;
                this.navBar.caption = "\u90ae\u4ef6\u5217\u8868";
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final boolean handleTouch(int x, int y) {
        switch (this.mode) {
            case 1: {
                // In list mode, the list gets the touch first and the base screen handles it only
                // if the list did not.
                if (this.mailList.handlePointerPressed(x, y)) {
                    return true;
                }
                if (super.handleTouch(x, y)) {
                    return true;
                }
                break;
            }
            case 2:
            case 3: {
                // left soft key area opens the options menu, right one goes back to the list
                if (GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
                    // 29000 goes through the same path as the options soft key.
                    this.onKey(29000);
                    return true;
                }
                if (!GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30)) break;
                this.resetToList();
                return true;
            }
        }
        // Every path returns true, so this screen always reports the touch as handled, whether or
        // not any area matched.
        if (this.attachPanel != null && this.attachPanel.handleTouch(x, y)) {
            return true;
        }
        return true;
    }
}
