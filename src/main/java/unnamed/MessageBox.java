/*
 * Modal text box that lays itself out on its first paint and draws optional two-button rows.
 * Layout sets left, top, width and height, and the touch hit areas depend on them. Keys, touches
 * or an expired slot in IntSlotTable close it through dismiss, which hides the box and reports
 * true or false to the listener with actionCode and payload.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Modal text box with optional confirm/cancel or accept/refuse buttons
public final class MessageBox extends UiScreen {
    /**
     * Button style: 1 draws confirm/cancel, 2 draws accept/refuse, 0 draws none; any value above 0
     * also reserves room for the button row during layout.
     */
    public byte kind;
    public ResultListener listener;
    private int actionCode = -1;
    private Object payload;
    private String text;
    /**
     * Slot from IntSlotTable, or -1 when none was allocated; onUpdate closes the box once the
     * slot's value drops to zero or below.
     */
    public int cacheId = -1;
    private int textColor = 16776960;
    private int left;
    /**
     * Also used as a clamp target: paintScreen moves a negative top to 10 so tall text starts on
     * screen.
     */
    public int top;
    private int width;
    public int height;
    public boolean useCustomView = false;
    private String[] lines;
    public boolean cancelable = true;
    public ItemInfoPanel customView;

    /**
     * Delegates to the two-argument constructor first, so the slot allocation and text defaults
     * happen before the action fields are set.
     */
    public MessageBox(String text, short actionCode, Object payload, byte kind, int cacheSize) {
        this(text, cacheSize);
        this.actionCode = actionCode;
        this.payload = payload;
        this.kind = kind;
    }

    public MessageBox(String text, int cacheSize) {
        if (cacheSize > 0) {
            this.cacheId = IntSlotTable.allocateSlot(cacheSize);
        }
        if (text == null) {
            text = "";
        }
        this.text = text;
        // A negative height marks the layout as not yet computed, which makes the next paintScreen
        // call run it.
        this.height = -1;
    }

    public final void onExit() {
        IntSlotTable.freeSlot(this.cacheId);
    }

    public final void onKey(int keyCode) { }

    public final void paintScreen(Graphics g) {
        final MessageBox messageBox;
        // Layout runs once; it leaves height at zero or above, so later paints skip straight to
        // drawing.
        if ((messageBox = this).height < 0) {
            switch (GameConfig.platform) {
                case 10:
                    if (GameResources.uiModel == null) {
                        GameResources.loadUiModels();
                    }
                    break;
                default:
                    break;
            }
            // Start at four fifths of the view width, then shrink to the widest line; e.g. a 240
            // view gives 192, and a 150-pixel widest line narrows it to 150.
            messageBox.width = MainGameCanvas.viewWidth * 4 / 5;
            if (messageBox.text.indexOf('\n') >= 0) {
                final Vector splitString = TextList.splitString(messageBox.text, "\n");
                messageBox.lines = new String[splitString.size()];
                splitString.copyInto(messageBox.lines);
            } else {
                messageBox.lines = new String[1];
                messageBox.lines[0] = messageBox.text;
            }
            int n = 0;
            for (int i = 0; i < messageBox.lines.length; ++i) {
                final int width;
                if ((width = TextLayout.measureWidth(messageBox.lines[i])) > n) {
                    n = width;
                }
            }
            if (n < messageBox.width) {
                messageBox.width = n;
            }
            int n2 = 0;
            for (int j = 0; j < messageBox.lines.length; ++j) {
                // Height is the sum of wrapped line heights at the final width, so wrapping must
                // be measured after the width is settled.
                n2 += TextLayout.measureWrapped(messageBox.lines[j], messageBox.width);
            }
            // Boxes with buttons get at least 100 pixels of width and, on platform 10, an extra
            // font height plus 3 for the button row.
            if (messageBox.kind > 0) {
                switch (GameConfig.platform) {
                    case 10:
                        n2 += GraphicUtil.fontHeight + 3;
                        break;
                }
                if (messageBox.width < 100) {
                    messageBox.width = 100;
                }
            }
            messageBox.height = n2;
            messageBox.left = (getWidth2() - messageBox.width) / 2;
            // Subtraction binds tighter than the shift, so this is (screen height minus box
            // height) halved.
            messageBox.top = getHeight2() - messageBox.height >> 1;
        }
        if (this.useCustomView && this.customView != null) {
            this.customView.paint(g);
            return;
        }
        this.paintButtons(g);
        // Fallback for a box with no laid-out lines: it shows a fixed placeholder text in a box at
        // least 100 pixels wide, centred, and returns.
        if (this.lines == null) {
            this.height = GraphicUtil.fontHeight;
            final String s = "没有描述";
            this.width = GraphicUtil.stringWidth(s) + 5;
            if (this.width < 100) {
                this.width = 100;
            }
            this.left = (getWidth2() - this.width) / 2;
            this.top = getHeight2() - this.height >> 1;
            GraphicUtil.drawWrappedText(g, s,
                    this.left, this.top, 20, this.width);
            TextLayout.drawText(g, s, this.left + 4, this.top, this.width);
            return;
        }
        if (this.top < 0) {
            this.top = 10;
        }
        // Each line is drawn at the running y, advanced by the height drawText returns for that
        // line.
        int max = this.top;
        for (int k = 0; k < this.lines.length; ++k) {
            g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            setColor(g, this.textColor);
            final int drawText = TextLayout.drawText(g, this.lines[k], this.left, max, this.width);
            max += drawText;
        }
    }

    private void paintButtons(final Graphics graphics) {
        graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        switch (GameConfig.platform) {
            case 10:
                // The frame extends 15 pixels below the text height to cover the button row drawn
                // under it.
                GraphicUtil.drawDimmedFrame(graphics, this.left - 2, this.top, this.width + 4, this.height + 15);
                // Each button background is two CJK characters wide.
                int n4 = 2 * GraphicUtil.cjkCharWidth;
                switch (this.kind) {
                    case 1:
                        Menu2.drawItemBackground(graphics, this.left + 5, this.top + this.height - GraphicUtil.fontHeight + 3, n4, GraphicUtil.fontHeight + 8, (byte) 1);
                        Menu2.drawItemBackground(graphics, this.left + this.width - n4 - 10, this.top + this.height - GraphicUtil.fontHeight + 3, n4, GraphicUtil.fontHeight + 8, (byte) 1);
                        GraphicUtil.drawOutlinedString(graphics, "确定", this.left + 10, this.top + this.height + 3, 16554754, 0, 68);
                        GraphicUtil.drawOutlinedString(graphics, "取消", this.left + this.width - n4 - 5, this.top + this.height + 3, 16554754, 0, 68);
                        break;
                    case 0:
                        break;
                    case 2:
                        Menu2.drawItemBackground(graphics, this.left + 5, this.top + this.height - GraphicUtil.fontHeight + 3, n4, GraphicUtil.fontHeight + 8, (byte) 1);
                        Menu2.drawItemBackground(graphics, this.left + this.width - n4 - 15, this.top + this.height - GraphicUtil.fontHeight + 3, n4, GraphicUtil.fontHeight + 8, (byte) 1);
                        GraphicUtil.drawOutlinedString(graphics, "同意", this.left + 10, this.top + this.height + 3, 16554754, 0, 68);
                        GraphicUtil.drawOutlinedString(graphics, "拒绝", this.left + this.width - n4 - 10, this.top + this.height + 3, 16554754, 0, 68);
                        break;
                }
                break;
        }
    }

    public final void onEnter() {
    }

    public final void onUpdate() {
        if (this.customView != null) {
            this.customView.reset();
        }
        // The slot is freed and cacheId set to -1 here, so this expiry check fires only once.
        if (this.cacheId > 0 && IntSlotTable.getSlot(this.cacheId) <= 0) {
            this.dismiss(false);
            IntSlotTable.freeSlot(this.cacheId);
            this.cacheId = -1;
        }
        // Input 9 or 4 confirms; otherwise a cancel press refuses, and any key refuses only when
        // the box is cancelable and has no listener.
        if (this.checkInput(9, true) || this.checkInput(4, true)) {
            this.dismiss(true);
        } else if (this.isCancelPressed()) {
            this.dismiss(false);
        } else if (this.cancelable && KeyState.consumeAny() && this.listener == null) {
            this.dismiss(false);
        }
        KeyState.clearAll();
    }

    /**
     * Always returns true, so every touch is consumed by the box.
     */
    public final boolean handleTouch(int px, int py) {
        if (this.customView != null && this.customView.handleClick(px, py)) {
            return true;
        }
        if (this.listener == null) {
            this.dismiss(false);
        } else if (GraphicUtil.isPointInRect(px, py, this.left, this.top + this.height - 30, 60, 30)) {
            this.dismiss(true);
        } else if (GraphicUtil.isPointInRect(px, py, this.left + this.width - 60, this.top + this.height - 30, 60, 30)) {
            this.dismiss(false);
        } else if (this.kind == -122) {
            this.dismiss(false);
        }
        return true;
    }

    /**
     * The box is hidden before the listener is called, and only a non-null listener receives the
     * result.
     */
    private void dismiss(final boolean b) {
        this.hide();
        if (this.listener != null) {
            this.listener.onResult(b, this.actionCode, this.payload);
        }
    }
}
