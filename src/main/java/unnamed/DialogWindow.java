/*
 * Draws a full-screen dialog frame and can step it through a list of frame ids. Each constructor
 * picks a frame id, and setFrame turns that id into a sprite from the shared UI model. paint draws
 * an optional black backdrop, the frame at the stored centre, the caption, a clipped message bar
 * and two soft-key labels. update either turns four keys into listener codes or steps index
 * through options, reloading the frame each time. The static block assigns the frame ids, which
 * index GameResources.uiModel.bones.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogWindow {
    /**
     * Frame ids, each an index into GameResources.uiModel.bones. They are assigned in the static
     * block in a different order from their declarations, so FRAME_30 to FRAME_37 hold the highest
     * ids, 36 to 43.
     */
    public static final byte FRAME_30;
    public static final byte FRAME_0 = 0;
    public static final byte FRAME_31;
    public static final byte FRAME_1;
    public static final byte FRAME_32;
    public static final byte FRAME_2;
    public static final byte FRAME_33;
    public static final byte FRAME_34;
    public static final byte FRAME_3;
    public static final byte FRAME_35;
    public static final byte FRAME_4;
    public static final byte FRAME_36;
    public static final byte FRAME_5;
    public static final byte FRAME_37;
    public static final byte FRAME_6;
    public static final byte FRAME_7;
    public static final byte FRAME_8;
    public static final byte FRAME_9;
    public static final byte FRAME_10;
    public static final byte FRAME_11;
    public static final byte FRAME_12;
    /**
     * Frame id 15, assigned between FRAME_12 (14) and FRAME_14 (17).
     */
    public static final byte defaultStyle;
    public static final byte FRAME_14;
    public static final byte FRAME_15;
    public static final byte FRAME_16;
    public static final byte FRAME_17;
    public static final byte FRAME_18;
    public static final byte FRAME_19;
    public static final byte FRAME_20;
    public static final byte FRAME_21;
    public static final byte FRAME_22;
    public static final byte FRAME_23;
    public static final byte FRAME_24;
    public static final byte FRAME_25;
    public static final byte FRAME_26;
    public static final byte FRAME_27;
    public static final byte FRAME_28;
    public static final byte FRAME_29;
    /**
     * Running id that the static block uses to hand out frame ids.
     */
    private static byte counter;
    /**
     * Frame ids that update cycles through; when null, update leaves the window on a single frame.
     */
    public byte[] options;
    /**
     * Position in options of the frame on show; update keeps it between 0 and options.length - 1.
     */
    public byte index;
    private Sprite frame;
    private ScreenLifecycle listener;
    /**
     * Fixed at construction from the view size, so a later change of view size does not move the
     * frame.
     */
    private int centerX;
    public int centerY;
    /**
     * Current x of the scrolling message. It starts at defaultFrame and moves 3 pixels left on
     * each paint.
     */
    public int scrollX;
    public String leftLabel;
    public String rightLabel;
    private boolean toggled;
    /**
     * Message for the bottom bar; paint skips the bar entirely when this text is blank.
     */
    public String text;
    public String caption;
    public byte frameType;
    /**
     * When true, update ignores options and maps four keys to listener codes instead.
     */
    public boolean inSpecialMode;
    public static byte defaultFrame;

    /**
     * Shows the frame of options[index] and keeps listener for the codes update sends. An index at
     * or beyond options.length leaves frame null, which paint reports and skips.
     */
    public DialogWindow(byte[] options, byte index, String caption,
            ScreenLifecycle listener) {
        this.scrollX = defaultFrame;
        this.inSpecialMode = false;
        this.leftLabel = "返回";
        this.rightLabel = "菜单";
        this.caption = caption;
        this.index = index;
        this.options = options;
        this.listener = listener;
        this.loadOption(this.index);
        this.centerX = MainGameCanvas.viewWidth >> 1;
        this.centerY = MainGameCanvas.viewHeight >> 1;
    }

    /**
     * Builds a window with one fixed frame and no options or listener, so update leaves it
     * unchanged while inSpecialMode is false.
     */
    public DialogWindow(byte widgetType, String label) {
        this.scrollX = defaultFrame;
        this.inSpecialMode = false;
        this.leftLabel = "返回";
        this.rightLabel = "菜单";
        this.setFrame(widgetType);
        this.caption = label;
        this.centerX = MainGameCanvas.viewWidth >> 1;
        this.centerY = MainGameCanvas.viewHeight >> 1;
    }

    /**
     * Ids past the end of options are ignored, so the previous frame stays.
     */
    private void loadOption(byte id) {
        if (this.options != null && this.options.length > id) {
            this.setFrame(this.options[id]);
        }

    }

    /**
     * Stores the id before the lookup, and loads the UI models on first use so that the bones
     * array exists when it is read.
     */
    public final void setFrame(byte widgetType) {
        this.frameType = widgetType;
        if (GameResources.uiModel == null) {
            GameResources.loadUiModels();
        }

        this.frame = GameResources.uiModel.bones[widgetType];
    }

    /**
     * Flips the right label between 菜单 and 确定. toggled starts false, so the first call shows 确定
     * and the second restores 菜单.
     */
    public final void toggleButtonLabel() {
        if (this.toggled) {
            this.rightLabel = "菜单";
        } else {
            this.rightLabel = "确定";
        }

        this.toggled = !this.toggled;
    }

    public final void paint(Graphics graphics) {
        // A missing frame prints a message and draws nothing else, not even the caption or labels.
        if (this.frame == null) {
            System.out.println("UIWinBack.showBack() frame null ");
        } else {
            // Frames 0, 1, 25, 26 and 27 (ids 0, 1, 31, 32 and 33) are drawn over whatever is
            // already on screen. All other frames get a black full-view backdrop first.
            if (this.frameType != FRAME_0 && this.frameType != FRAME_1
                    && this.frameType != FRAME_25
                    && this.frameType != FRAME_26
                    && this.frameType != FRAME_27) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainGameCanvas.viewWidth,
                        MainGameCanvas.viewHeight);
            }

            this.frame.paint(graphics, this.centerX, this.centerY, 20, false);
            GraphicUtil.drawOutlinedString(graphics, this.caption,
                    MainGameCanvas.viewWidth >> 1, 21, 16554754, 0, 17);
            if (!TextList.isBlank(this.text)) {
                int textWidth;
                // text wider than the bar scrolls to the left and wraps around
                if ((textWidth = GraphicUtil.stringWidth(this.text)) > MainGameCanvas.screenWidth - 280) {
                    // The text moves once per paint call, so the scroll speed follows the frame
                    // rate.
                    this.scrollX -= 3;
                    // Restarts at screenWidth - 20 once the text has left on the left. For a
                    // 500-pixel text, the reset happens when scrollX drops below -460.
                    if (this.scrollX < -textWidth + 40) {
                        this.scrollX = MainGameCanvas.screenWidth - 20;
                    }

                    // Clips to a 40-pixel-high bar inset 140 pixels from each side. The clip is
                    // restored to the full screen after either branch.
                    graphics.setClip(140, MainGameCanvas.screenHeight - 40,
                            MainGameCanvas.screenWidth - 280, 40);
                    TextLayout.drawTextColored(graphics, this.text, this.scrollX,
                            MainGameCanvas.screenHeight - 40, 5000, 16711680);
                } else {
                    graphics.setClip(140, MainGameCanvas.screenHeight - 40,
                            MainGameCanvas.screenWidth - 280, 40);
                    // Text that fits is centred in the bar in red (0xFF0000) instead of scrolling.
                    graphics.setColor(16711680);
                    GraphicUtil.drawWrappedText(graphics, this.text,
                            MainGameCanvas.screenWidth / 2,
                            MainGameCanvas.screenHeight - 40, 17, 2000);
                }

                graphics.setClip(0, 0, MainGameCanvas.screenWidth,
                        MainGameCanvas.screenHeight);
            }

            // Soft-key labels are hidden for frames 0, 25, 26 and 27. FRAME_1 keeps its labels
            // even though it gets no backdrop.
            if (this.frameType != FRAME_0 && this.frameType != FRAME_25
                    && this.frameType != FRAME_27
                    && this.frameType != FRAME_26) {
                // leftLabel is drawn at x 543 and rightLabel at x 97.
                GraphicUtil.drawOutlinedString(graphics, this.leftLabel, 543,
                        320, 16554754, 0, 17);
                GraphicUtil.drawOutlinedString(graphics, this.rightLabel, 97,
                        320, 16554754, 0, 17);
            }

        }
    }

    public final void update() {
        if (this.inSpecialMode) {
            boolean key = true;
            byte keyCode = 12;
            // Per update, only the first pending key among 12, 14, 18 and 20 is consumed, and it
            // is reported as 20000, 21000, 22000 or 23000. This branch needs a non-null listener.
            if (KeyState.consumeKey(12, true)) {
                this.listener.onKey(20000);
            } else {
                key = true;
                keyCode = 14;
                if (KeyState.consumeKey(14, true)) {
                    this.listener.onKey(21000);
                } else {
                    key = true;
                    keyCode = 18;
                    if (KeyState.consumeKey(18, true)) {
                        this.listener.onKey(22000);
                    } else {
                        key = true;
                        keyCode = 20;
                        if (KeyState.consumeKey(20, true)) {
                            this.listener.onKey(23000);
                        }
                    }
                }
            }
        } else if (this.options != null) {
            boolean key = true;
            byte keyCode = 2;
            // Key 2 steps back, wrapping from 0 to the last option: with three options, index 0
            // becomes 2.
            if (KeyState.consumeKey(2, true)) {
                --this.index;
                if (this.index < 0) {
                    this.index = (byte) (this.options.length - 1);
                }

                this.loadOption(this.index);
                if (this.listener != null) {
                    this.listener.onKey(28000);
                }
            }

            key = true;
            keyCode = 3;
            // Key 3 is checked separately. If keys 2 and 3 are both pending in one update, the
            // index moves back and then forward and ends where it was, yet 28000 is still reported
            // twice.
            if (KeyState.consumeKey(3, true)) {
                ++this.index;
                if (this.index >= this.options.length) {
                    this.index = 0;
                }

                this.loadOption(this.index);
                if (this.listener != null) {
                    this.listener.onKey(28000);
                }
            }
        }

    }

    public final byte getIndex() {
        return this.index;
    }

    static {
        // Traced through: FRAME_1 is 1, FRAME_2 to FRAME_12 are 4 to 14, defaultStyle is 15,
        // FRAME_14 to FRAME_20 are 17 to 23, FRAME_21 and FRAME_22 are 25 and 26, and FRAME_23 to
        // FRAME_37 are 29 to 43.
        counter = 1;
        FRAME_1 = counter++;
        // frame ids 2, 3, 16, 24, 27 and 28 are skipped
        counter += 2;
        FRAME_2 = counter++;
        FRAME_3 = counter++;
        FRAME_4 = counter++;
        FRAME_5 = counter++;
        FRAME_6 = counter++;
        FRAME_7 = counter++;
        FRAME_8 = counter++;
        FRAME_9 = counter++;
        FRAME_10 = counter++;
        FRAME_11 = counter++;
        FRAME_12 = counter++;
        defaultStyle = counter++;
        ++counter;
        FRAME_14 = counter++;
        FRAME_15 = counter++;
        FRAME_16 = counter++;
        FRAME_17 = counter++;
        FRAME_18 = counter++;
        FRAME_19 = counter++;
        FRAME_20 = counter++;
        ++counter;
        FRAME_21 = counter++;
        FRAME_22 = counter++;
        counter += 2;
        FRAME_23 = counter++;
        FRAME_24 = counter++;
        FRAME_25 = counter++;
        FRAME_26 = counter++;
        FRAME_27 = counter++;
        FRAME_28 = counter++;
        FRAME_29 = counter++;
        FRAME_30 = counter++;
        FRAME_31 = counter++;
        FRAME_32 = counter++;
        FRAME_33 = counter++;
        FRAME_34 = counter++;
        FRAME_35 = counter++;
        FRAME_36 = counter++;
        FRAME_37 = counter++;
        defaultFrame = 90;
    }
}
