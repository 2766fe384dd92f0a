/*
 * Shows a fixed grid of 20 emote frames and lets the player move a highlight over it by key or
 * touch. Results go to an optional ScreenLifecycle navigator as key code 8000 or 7000, and the
 * screen hides itself when no navigator is given. onEnter computes the grid geometry and loads the
 * cursor animation, so it has to run before paintScreen, onUpdate or handleTouch read those
 * fields. selected always ends each update within 0 to 19.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EmoteScreen extends UiScreen {
    public int selected; // 当前选中的表情序号
    private byte columns; // 表情列数
    private int cursorX; // 当前绘制位置的 X 坐标
    private int cursorY; // 当前绘制位置的 Y 坐标
    private int cellWidth; // 单元格宽度
    private int cellHeight; // 单元格高度
    private int startX; // 第一行第一个表情位置的 X 坐标
    private int startY; // 第一行第一个表情位置的 Y 坐标
    private Animation cursor;
    private ScreenLifecycle navigator;
    private DialogWindow insertButton;

    public EmoteScreen(ScreenLifecycle navigator) {
        this.navigator = navigator;
    }

    public final void onExit() {
    }

    public final void onKey(int key) {
    }

    public final void paintScreen(Graphics g) {
        int offset = 0;
        // insertButton is created only on platform 10 in onEnter, so it is painted under the same
        // check, together with a 7-pixel nudge of every frame.
        if (GameConfig.platform == 10) {
            offset = 7;
            this.insertButton.paint(g);
        }

        this.cursorX = this.startX;
        this.cursorY = this.startY;
        this.setColor(g, 16711680);

        // Walks the cells left to right and wraps to a new row after every columns cells; with 5
        // columns, index 7 lands in row 1, column 2.
        for (int i = 0; i < 20; ++i) {
            this.drawImage(g, GameResources.sprites[GameResources.emotionSet].getFrame(i), this.cursorX + offset,
                    this.cursorY + offset, ANCHOR_LEFT);
            if (i == this.selected) {
                // The highlight sits one pixel up and left of the cell and ignores the platform
                // nudge, and advancing it only here steps the animation once per frame.
                this.cursor.draw(g, this.cursorX - 1, this.cursorY - 1, 0, false);
                this.cursor.advance();
            }

            this.cursorX += this.cellWidth;
            if ((i + 1) % this.columns == 0) {
                this.cursorX = this.startX;
                this.cursorY += this.cellHeight;
            }
        }

    }

    public final void onEnter() {
        this.cursorX = 30;
        this.startX = 30;
        this.startY = this.cursorY = GraphicUtil.marginY;
        this.cellHeight = 50;
        switch (GameConfig.platform) {
            case 10:
                this.insertButton = new DialogWindow(DialogWindow.FRAME_20, "插入表情");
                this.insertButton.rightLabel = "确定";
                this.startY = this.cursorY = GraphicUtil.marginY + 20;
                this.startX = this.cursorX = 50;
                this.columns = (byte) 5;
        }

        // Example: a view width of 640 with 5 columns gives cells 123 pixels wide.
        this.cellWidth = MainGameCanvas.viewWidth / this.columns - 5;
        this.cursor = GameResources.getAnimation(GameResources.ANIM_HEAD);
    }

    public final void onUpdate() {
        // Input 9 or 4 sends 8000 and input 10 sends 7000, or hides without a navigator; movement
        // is still read afterwards in the same frame.
        if (!this.checkInput(9, true) && !this.checkInput(4, true)) {
            if (this.checkInput(10, true)) {
                if (this.navigator != null) {
                    this.navigator.onKey(7000);
                } else {
                    this.hide(); // 隐藏当前屏幕
                }
            }
        } else if (this.navigator != null) {
            this.navigator.onKey(8000);
        } else {
            this.hide(); // 隐藏当前屏幕
        }

        if (this.checkInput(0, true)) {
            // Inputs 0 and 1 move a whole row by subtracting or adding columns, and the clamp
            // below keeps the index in range, so 17 plus 5 becomes 19 and 2 minus 5 becomes 0.
            this.selected -= this.columns;
        } else if (this.checkInput(1, true)) {
            this.selected += this.columns;
        } else if (this.checkInput(2, true)) {
            --this.selected;
        } else if (this.checkInput(3, true)) {
            ++this.selected;
        }

        if (this.selected >= 20) {
            this.selected = 19;
        }

        if (this.selected < 0) {
            this.selected = 0;
        }

    }

    public final boolean handleTouch(int x, int y) {
        if (GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
            if (this.navigator != null) {
                this.navigator.onKey(8000);
            } else {
                this.hide(); // 隐藏当前屏幕
            }
            return true;
        }
        // Unlike the first rectangle, this one hides the screen even when a navigator is present,
        // right after sending it 7000.
        if (GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30)) {
            if (this.navigator != null) {
                this.navigator.onKey(7000);
            }
            this.hide(); // 隐藏当前屏幕
            return true;
        }
        // Cell bounds follow the same row and column stepping as paintScreen. Tapping the
        // highlighted cell sends 8000 or hides, and tapping any other cell only moves the
        // highlight; every touch is reported as handled.
        for (int i = 0; i < 20; ++i) {
            if (GraphicUtil.isPointInRect(x, y, this.startX + i % this.columns * this.cellWidth,
                    this.startY + i / this.columns * this.cellHeight, this.cellWidth, this.cellHeight)) {
                if (i == this.selected) {
                    if (this.navigator != null) {
                        this.navigator.onKey(8000);
                    } else {
                        this.hide(); // 隐藏当前屏幕
                    }
                } else {
                    this.selected = i;
                }
            }
        }
        return true;
    }
}
