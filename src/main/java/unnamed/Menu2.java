/*
 * Shows a modal, numbered menu. The player moves a highlight with keys or picks a row by its
 * number key, and the chosen value is reported to a ScreenLifecycle listener through onKey. On
 * platform 10, layout, painting and touch hit-testing go to a Menu object; elsewhere the menu
 * computes its own box, centred in the view, and draws framed rows from a shared sprite sheet.
 * onEnter pauses GameState and precomputes row tops, and closeMenu resumes the game and hides the
 * screen. Rows can be locked through itemLocked: moveSelection skips rows with nonzero flags, and
 * rows flagged 1 are drawn greyed and refused on activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu2 extends UiScreen {
    /**
     * This is the highlighted row. clampSelection wraps it back into 0..itemValues.length-1 at
     * either end.
     */
    private int selectedIndex;
    /**
     * These values are passed to the listener, one per row, parallel to itemLabels.
     */
    private int[] itemValues;
    private String[] itemLabels;
    /**
     * Lock flags per row, parallel to itemLabels; null means no row is locked.
     */
    private byte[] itemLocked;
    private ScreenLifecycle listener;
    private int menuX;
    private int menuY;

    /**
     * The layout fields, all in pixels, are set by the constructor on platforms other than 10.
     */
    private byte indexWidth;
    private int labelWidth;
    private int textWidth;
    private int itemCount;
    private int rowHeight;
    private int menuWidth;
    private int menuHeight;

    /**
     * The sheet is loaded once for the class, and the static block takes the frame images below
     * from it by index.
     */
    private static SpriteSheet menuSheet = loadBlz("menu");
    private static Image selectedLeftCap;
    private static Image selectedTopEdge;
    private static Image selectedRightCap;
    private static Image selectedBottomEdge;

    private static Image normalLeftCap;
    private static Image normalTopEdge;
    private static Image normalRightCap;
    private static Image normalBottomEdge;
    private static Image arrowImage;
    private static Image tabImage;
    private static Image tabShadow;

    /**
     * Set only on platform 10; when set, it owns layout, drawing and hit-testing.
     */
    private Menu nativeMenu;

    private boolean pendingClose = false;
    /**
     * onKey treats this value as a request to hide the menu.
     */
    private static int BACK_COMMAND =100000;
    /**
     * Holds the top y of each row and is filled by onEnter.
     */
    private int[] itemTops;

    static {
        selectedLeftCap =menuSheet.getFrame(7);
        selectedTopEdge =menuSheet.getFrame(9);
        selectedRightCap =menuSheet.getFrame(8);
        selectedBottomEdge = menuSheet.getFrame(10);

        normalLeftCap =menuSheet.getFrame(3);
        normalTopEdge =menuSheet.getFrame(5);
        normalRightCap =menuSheet.getFrame(4);
        normalBottomEdge = menuSheet.getFrame(6);
        arrowImage =menuSheet.getFrame(0);
        tabImage =menuSheet.getFrame(1);
        tabShadow =menuSheet.getFrame(2);
    }

    public Menu2(int[] values, String[] texts, ScreenLifecycle callBack) {
        // With null texts the constructor returns early, and every field keeps its default.
        if(texts == null)
        {
            System.out.println("Menu.Menu()  values  null");
            return;
        }
        itemLabels = texts;
        itemCount = itemLabels.length;
        itemValues = values;
        listener = callBack;
        if (GameConfig.platform == 10){
            // itemLocked is still null at this point, because setItemLocked runs after this
            // constructor.
            nativeMenu = new Menu(values, texts, itemLocked, false);
            nativeMenu.selectNext();
            return;
        }

        byte maxLen = 0;
        // The width comes from the character count of the longest label. For example, 4 characters
        // with cjkCharWidth 12 give labelWidth 48.
        for (int i = 0; i < itemLabels.length; i++) {
            if (itemLabels[i].length() > maxLen) {
                maxLen = (byte)itemLabels[i].length();
            }
        }
        labelWidth = maxLen * GraphicUtil.cjkCharWidth;
        indexWidth = (byte)GraphicUtil.font.stringWidth("[8]");
        // The "[8]" width and 10 px are added for the text, then 21 px for the box. Each row takes
        // fontHeight+4, plus 10 px overall. The box is then centred: a viewWidth of 240 and a
        // menuWidth of 120 give menuX = (240-120)>>1 = 60.
        textWidth = labelWidth + indexWidth + 10;
        rowHeight = GraphicUtil.fontHeight;
        menuWidth = textWidth + 21;
        menuHeight = (GraphicUtil.fontHeight + 4) * texts.length + 10;
        menuX = MainGameCanvas.viewWidth - menuWidth >> 1;
        menuY = MainGameCanvas.viewHeight - menuHeight >> 1;
    }
    /**
     * Stores the flags. On platform 10 it also passes them to the native menu and lets selectNext
     * move its selection.
     */
    public final void setItemLocked(byte[] vip){
        itemLocked = vip;
        if (GameConfig.platform == 10){
            if (nativeMenu != null){
                nativeMenu.disabled = vip;
                nativeMenu.selectNext();
            }
        }
    }

    public Menu2(int[] values, String[] texts, byte[] vip, ScreenLifecycle callBack) {
        this(values,texts,callBack);
        setItemLocked(vip);
        // selectedIndex starts at -1, so the first step lands on row 0, or with lock flags on the
        // first row whose flag is 0, wrapping if needed.
        selectedIndex = -1;
        moveSelection(true);
    }

    public Menu2(int[] values, String[] texts, ScreenLifecycle callBack, boolean state) {
        this(values, texts, callBack);
        // On platform 10, this form makes the native menu compact and lays it out again.
        if (GameConfig.platform == 10) {
            nativeMenu.compact = true;
            nativeMenu.layout();
        }
    }

    public final void onExit() {
    }

    /**
     * Pauses the game while the menu is open. Row tops start 5 px below menuY and step by
     * rowHeight+4, the same spacing paintScreen uses.
     */
    public final void onEnter() {
        if (GameState.instance != null) {
            GameState.instance.pause();
        }
        if (itemLabels != null) {
            int currentY = menuY + 5;
            itemTops = new int[itemLabels.length];
            for (int i = 0; i < itemLabels.length; i++) {
                itemTops[i] = currentY;
                currentY += rowHeight + 4;
            }
        }
    }

    public final boolean handleTouch(int x, int y) {
        int selected;
        if (nativeMenu == null) {
            return false;
        }
        // A tap in the fixed 82x30 rectangle at (56,320) calls closeMenu(true), which reports 0
        // first; the highlighted native row's value is reported after that.
        if (GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
            closeMenu(true);
            listener.onKey(itemValues[nativeMenu.selectedIndex]);
            return true;
        }
        // A tap outside the native menu's bounds closes it and reports only 0.
        if (!GraphicUtil.isPointInRect(x, y, nativeMenu.x, nativeMenu.y, nativeMenu.width, nativeMenu.height)) {
            closeMenu(true);
            return true;
        }
        // A non-negative index from indexAt is taken as the tapped row, whose value is reported
        // after closing.
        if (GameConfig.platform == 10 && (selected = nativeMenu.indexAt(x, y)) >= 0) {
            closeMenu(true);
            if (listener != null) {
                listener.onKey(itemValues[selected]);
            }
        }
        if (itemTops == null) {
            return false;
        }
        if (GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
            activateSelected();
            return true;
        }
        // This rectangle calls hide directly, without the resume and listener call that closeMenu
        // adds.
        if (GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30)) {
            hide();
            return true;
        }
        return false;
    }

    /**
     * Polls input once per update. Inputs 0 and 1 step the highlight back and forward, 10 closes,
     * 12 to 21 pick rows 1 to 10 directly, 11 reports the last value when there are more than 9,
     * and 4 or 9 activate the highlighted row.
     */
    public final void onUpdate() {
        if (itemValues != null) {
            if (checkInput(0, true)) {
                // Without lock flags the index just wraps; with flags, moveSelection skips locked
                // rows.
                if (itemLocked == null) {
                    --selectedIndex;
                    clampSelection();
                } else {
                    moveSelection(false);
                }
            }
            if (checkInput(1, true)) {
                if (itemLocked == null) {
                    ++selectedIndex;
                    clampSelection();
                } else {
                    moveSelection(true);
                }
            }
        }
        if (checkInput(10, true)) {
            closeMenu(true);
        }
        for (int i = 0; i < 10; ++i) {
            if (checkInput(12 + i, true)) {
                if (itemCount > i) {
                    // A locked row stops the number-key scan for the rest of this update.
                    if (itemLocked != null && itemLocked[i] == 1) break;
                    selectedIndex = i;
                    // closeMenu(false) resumes and hides without reporting 0, so the listener sees
                    // only the row's value.
                    closeMenu(false);
                    listener.onKey(itemValues[i]);
                }
                continue;
            }
            if (!checkInput(11, true) || itemValues.length <= 9) continue;
            selectedIndex = i;
            closeMenu(false);
            listener.onKey(itemValues[itemValues.length - 1]);
        }
        if (checkInput(4, true) || checkInput(9, true)) {
            activateSelected();
        }
        // Key states are cleared on every update, even when nothing matched.
        KeyState.clearAll();
    }

    /**
     * The menu closes first, then reports the highlighted value unless that row's flag is 1; in
     * that case it closes with no report.
     */
    private void activateSelected() {
        closeMenu(false);
        if (listener != null) {
            if (itemLocked != null && itemLocked.length > selectedIndex && itemLocked[selectedIndex] == 1) {
                return;
            }
            listener.onKey(itemValues[selectedIndex]);
        }
    }

    /**
     * With lock flags, this steps in the given direction, wrapping, until it reaches a row whose
     * flag is 0; without flags it only increments.
     */
    private void moveSelection(boolean toward) {
        if (itemLocked == null) {
            ++selectedIndex;
            return;
        }
        if (toward) {
            do {
                ++selectedIndex;
                clampSelection();
            } while (itemLocked[selectedIndex] != 0);
            return;
        }
        do {
            --selectedIndex;
            clampSelection();
        } while (itemLocked[selectedIndex] != 0);
    }

    /**
     * The resume here pairs with the pause in onEnter. Listener value 0 is sent only when
     * callListener is true.
     */
    private void closeMenu(boolean callListener) {
        if (GameState.instance != null) {
            GameState.instance.resume();
        }
        hide();
        if (listener != null && callListener) {
            listener.onKey(0);
        }
    }

    public final void paintScreen(Graphics g) {
        int currentY;
        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        // On platform 10 the native menu paints everything, and the custom box below is skipped.
        if (GameConfig.platform == 10) {
            nativeMenu.paint(g);
            return;
        }
        // The box is filled with a tiled colour, and three nested rectangles outline it.
        GraphicUtil.fillTiledColor(g, menuX, menuY, menuWidth, menuHeight, -2013265920);
        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        g.setColor(44018);
        g.drawRect(menuX - 1, menuY - 1, menuWidth + 2, menuHeight + 2);
        g.setColor(547453);
        g.drawRect(menuX + 1, menuY + 1, menuWidth - 2, menuHeight - 2);
        g.setColor(10741247);
        g.drawRect(menuX, menuY, menuWidth, menuHeight);
        // 沿菜单顶边平铺标签图
        int tabTop = menuY - 7;
        int tabRight = menuX + menuWidth;
        setClip(g, menuX, tabTop, tabRight - menuX, menuY);
        int tabWidth = tabImage.getWidth();
        tabImage.getHeight();
        // Tab images repeat from menuX, one width at a time, until they pass the right edge; the
        // clip trims the last one.
        for (int tabX = menuX; tabX < tabRight; tabX += tabWidth) {
            drawImage(g, tabImage, tabX, tabTop, ANCHOR_LEFT);
        }
        setClip(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        GraphicUtil.drawImageWithRightCorner(g, arrowImage, menuX - 13, menuY - 7, menuWidth + 26);
        GraphicUtil.drawImageWithRightCorner(g, tabShadow, menuX - 3, menuY + menuHeight - 5, menuWidth + 8);
        currentY = menuY + 5;
        if (itemLabels != null) {
            for (int i = 0; i < itemLabels.length; ++i) {
                byte tabValue;
                int textColor;
                // The highlighted row gets its own text colour and background style 0, and the
                // other rows get style 1.
                if (i == selectedIndex) {
                    textColor = 16777215;
                    tabValue = 0;
                } else {
                    textColor = 16771584;
                    tabValue = 1;
                }
                Menu2.drawItemBackground(g, menuX + 6, currentY, textWidth, GraphicUtil.fontHeight + 3, tabValue);
                // A row flagged 1 overrides the text colour, whatever its style.
                if (itemLocked != null && itemLocked[i] == 1) {
                    textColor = 8947848;
                }
                String label = itemLabels[i];
                int textX = menuX + 15;
                int textY = currentY + 1;
                byte value;
                // Rows are labelled 1 to 9 and the tenth shows 0, since number key 12+i picks row
                // i; later rows also show 0.
                if ((value = (byte)(i + 1)) >= 10) {
                    value = 0;
                }
                setColor(g, textColor);
                GraphicUtil.drawText(g, value + " " + label, textX + 2, textY, ANCHOR_LEFT);
                currentY += rowHeight + 4;
            }
        }

    }

    public final void onKey(int cmd) {
        // Only this command is handled, and it calls hide directly rather than closeMenu.
        if (cmd == BACK_COMMAND) {
            hide();
        }
    }

    private void clampSelection() {
        // Wraps instead of clamping: -1 becomes the last index, and one past the end becomes 0.
        if (selectedIndex < 0) {
            selectedIndex = itemValues.length - 1;
        }
        if (selectedIndex > itemValues.length - 1) {
            selectedIndex = 0;
        }
    }

    /**
     * Style 0 fills the full height and uses the selected frame images; style 1 fills 3 px less
     * and uses the normal ones. Any other style draws nothing. The fill starts 3 px in, and the
     * frame is 10 px wider than the content.
     */
    public static void drawItemBackground(Graphics g, int x, int y, int contentWidth, int contentHeight, byte style) {
        switch(style) {
            default: {
                return;
            }
            case 0: {
                g.setColor(1, 50, 82);
                Menu2.fillRect(g, x + 3, y, contentWidth, contentHeight);
                Menu2.drawFrame(g, selectedLeftCap, selectedTopEdge, selectedRightCap,
                        selectedBottomEdge, x, y, contentWidth + 10, contentHeight);
                return;
            }
            case 1: {
                g.setColor(1, 30, 50);
                Menu2.fillRect(g, x + 3, y, contentWidth, contentHeight - 3);
                Menu2.drawFrame(g, normalLeftCap, normalTopEdge, normalRightCap,
                        normalBottomEdge, x, y, contentWidth + 10, contentHeight);
            }
        }
    }

    /**
     * Draws the corners, then tiles the top image along the top and bottom edges and the right cap
     * down both sides, each with a different last argument. The bottom image runs just below the
     * top caps. Each horizontal run leaves capWidth free at each end.
     */
    private static void drawFrame(Graphics g, Image leftCap, Image topEdge,
            Image rightCap, Image bottomEdge, int x, int y, int frameWidth, int frameHeight) {
        GraphicUtil.drawFrameCorners(g, leftCap, x, y, frameWidth, frameHeight);

        int capWidth = leftCap.getWidth();
        int capHeight = leftCap.getHeight();
        int rightCapWidth = rightCap.getWidth();
        GraphicUtil.tileImageHorizontal(g, topEdge, x + capWidth, y, frameWidth - (capWidth << 1), 0);
        GraphicUtil.tileImageHorizontal(g, topEdge, x + capWidth, y + frameHeight - capHeight, frameWidth - (capWidth << 1), 3);
        GraphicUtil.tileImageVertical(g, rightCap, x, y + capHeight, frameHeight - (capHeight << 1), 0);
        GraphicUtil.tileImageVertical(g, rightCap, x + frameWidth - rightCap.getWidth(), y + capHeight, frameHeight - (capHeight << 1), 2);
        GraphicUtil.tileImageHorizontal(g, bottomEdge, x + rightCapWidth, y + capHeight, frameWidth - (capWidth << 1), 0);
    }
}
