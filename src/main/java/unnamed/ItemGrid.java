/*
 * Lays out a scrollable grid of shortcut slots, draws it with icons, a tooltip and a scroll bar,
 * and turns key presses and touches into selection changes sent to a listener as numeric codes.
 * update moves selectedIndex and slides the visible window one row at a time through pageIndex,
 * which counts rows rather than pages. paint then draws pageRows rows from that row. handleTouch
 * stores a press in the static touchX/touchY, setTouchPoint keeps a later drag point only after
 * such a press, and the next paint applies that drag as one row step. pageRows stays 0 until the
 * first update call, so no cells are drawn or hit before it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid {
    public int originX;
    public int originY;
    /**
     * Width of all columns including one padding per cell, e.g. 4 columns of 40 px with padding 2
     * give 168; the title, arrows, scroll bar and drag strip are placed from it.
     */
    private int innerWidth;
    private int height;
    /**
     * Running draw position relative to the origin, reset at the start of each paint and advanced
     * cell by cell.
     */
    public int cursorX;
    private int cursorY;
    public int cellWidth;
    public int cellHeight;
    public int columns;
    private int padding;
    public int iconOffset;
    private String title;
    private int borderColor;
    private int titleColor;
    private int textColor;
    /**
     * Index into items of the highlighted slot; -1 after clearSelection, in which case
     * getSelectedItem yields null.
     */
    public int selectedIndex;
    /**
     * Top-left of the tooltip box; paint moves it beside the selected cell and may shift it left
     * by the box width.
     */
    private int tipX;
    private int tipY;
    public ShortcutSlot[] items;
    private boolean open;
    private ScreenLifecycle listener;
    /**
     * Slot count narrowed to a byte; the draw and hit-test loops stop when the index reaches it.
     */
    private int itemCount;
    /**
     * Last move: 0 up a row, 1 down a row, 2 left, 3 right; -1 before any move.
     */
    public byte direction;
    public boolean showArrows;
    private ScrollBar scrollBar;
    /**
     * In paint, 2 suppresses the head window on the selected cell and 0 also advances its
     * animation each frame.
     */
    public byte mode;
    public boolean scrollable;
    /**
     * Visible row count; when 0 or negative, update derives it from the height.
     */
    public byte pageRows;
    /**
     * First visible row, not a page number: slots from pageIndex * columns onward are shown.
     */
    public byte pageIndex;
    /**
     * Slot framed in red by paint; -1 frames none.
     */
    public int markedIndex;
    /**
     * Position of the last press that reached the cell hit-test in handleTouch, shared by every
     * grid.
     */
    public static int touchX;
    public static int touchY;
    /**
     * Set by setTouchPoint; paint only checks whether it differs from -1 to know a drag point is
     * waiting.
     */
    public static int pendingTouch;
    public static int pendingY;

	 /**
	  * Same as the seven-argument form plus a listener; without one no codes are sent and cell
	  * taps are ignored.
	  */
	 public ItemGrid(int i, int j, int w, int h, int cellW, int cellH, int cols, ShortcutSlot[] itemArray, ScreenLifecycle iCommand) {
	        this(i, j, h, cellW, cellH, cols, itemArray);
	        listener = iCommand;
	    }
	    /**
	     * Defaults are set before innerWidth and the tip position are derived, since both use
	     * padding; the scroll bar must exist before setItems writes its row count.
	     */
	    public ItemGrid(int x, int y, int h, int cellW, int cellH, int cols, ShortcutSlot[] itemArray) {
	        padding = 2;
	        iconOffset = 1;
	        title = "";
	        borderColor = 0x20000000;
	        titleColor = 0xff0000;
	        textColor = 0xdddddd;
	        open = false;
	        direction = -1;
	        showArrows = false;
	        mode = 0;
	        scrollable = true;
	        markedIndex = -1;
	        originX = x;
	        originY = y;
	        height = h;
	        cellWidth = cellW;
	        cellHeight = cellH;
	        columns = cols;
	        innerWidth = cols * (cellW + padding);
	        tipX = x + padding + 20;
	        tipY = y + padding + 20;
	        scrollBar = new ScrollBar();
	        setItems(itemArray);
	    }

	    /**
	     * Keeps innerWidth and the initial tip position in step with the new padding; cell
	     * positions pick it up on the next paint.
	     */
	    public final void setPadding(int value) {
	        padding = value;
	        innerWidth = columns * (cellWidth + padding);
	        tipX = originX + padding + 20;
	        tipY = originY + padding + 20;
	    }

	    public final void setItems(ShortcutSlot[] newItems) {
	        if (newItems != null) {
	            // The grid keeps its own array, so the caller's array can change length without
	            // affecting it, though the slot objects are shared.
	            items = new ShortcutSlot[newItems.length];
	            System.arraycopy(newItems, 0, items, 0, newItems.length);
	            // A new list starts scrolled to the top; selectedIndex keeps its value, and
	            // getSelectedItem returns null if it is now out of range.
	            pageIndex = 0;
	            itemCount = (byte) items.length;
	            // Row count for the scroll bar, rounded up: 7 slots in 3 columns give 3 rows.
	            scrollBar.taskMax = (int) Math.ceil((double) itemCount / columns);
	        } else {
	            // itemCount and the scroll bar's row count keep their old values; paint and update
	            // skip the cells while items is null.
	            items = null;
	        }
	    }

	    /**
	     * Order matters: the waiting drag is applied first so the new selection shows this frame,
	     * and the tooltip is drawn last so it lies over the cells.
	     */
	    public final void paint(Graphics g) {
	        // touch drag on the scroll bar area
	        if (GameConfig.platform == 10 && items != null && items.length > 0 && GraphicUtil.isPointInRect(touchX, touchY, originX + innerWidth + 20, originY, cellWidth, height) && pendingTouch != -1) {
	            // Positive when the drag point lies below the press, i.e. a downward drag.
	            int yDelta = pendingY - touchY;
	            if (yDelta > 0) {
	                // Steps down only when the drag passes the bottom of the thumb: with thumbY
	                // 50, itemHeight 20 and a press at 55, 15 px remain, so a drag to 75 (delta
	                // 20) moves one row.
	                if (scrollBar.itemHeight - (touchY - scrollBar.thumbY) < yDelta) {
	                    // Past the end the selection stops on the last slot instead of wrapping as
	                    // clampSelection does.
	                    if (selectedIndex + columns >= items.length) {
	                        selectedIndex = items.length - 1;
	                    } else {
	                        selectedIndex += columns;
	                        direction = 1;
	                    }
	                }
	                if (listener != null) listener.onKey(30000);
	            } else {
	                // Upward or zero drags step up a row only when the drag point is above the
	                // thumb, stopping at slot 0.
	                if (pendingY < scrollBar.thumbY) {
	                    selectedIndex -= columns;
	                    direction = 0;
	                    if (selectedIndex < 0) selectedIndex = 0;
	                }
	                if (listener != null) listener.onKey(30000);
	            }
	            // Clearing both makes each stored drag point act once.
	            pendingY = -1;
	            pendingTouch = -1;
	        }

	        cursorX = padding;
	        cursorY = padding;

	        // A title takes one cell-height band and pushes the grid down by cellHeight plus
	        // padding.
	        if (!TextList.isBlank(title)) {
	            GraphicUtil.fillTiledColor(g, originX, originY, innerWidth, cellHeight, borderColor);
	            GraphicUtil.drawOutlinedString(g, title, originX + (innerWidth >> 1), originY + cursorY,
	                    titleColor, textColor, UiScreen.ANCHOR_CENTER);
	            cursorY = cellHeight + padding;
	        }

	        if (items != null) {
	            g.setColor(0);
	            if (pageRows > 0) {
	                // Shows pageRows rows from row pageIndex: with 4 columns, pageRows 3 and
	                // pageIndex 2 that is slots 8 to 19, ending early at itemCount.
	                for (int i = pageIndex * columns;
	                     i < columns * (pageRows + pageIndex) && i != itemCount;
	                     i++) {

	                    GraphicUtil.drawIcon(g, originX + cursorX, originY + cursorY);

	                    // A phase of 0 leaves only the empty cell frame. A negative kind draws the
	                    // slot text instead of icons.
	                    if (i < items.length && items[i] != null && items[i].primaryHolder.phase != 0) {
	                        if (items[i].primaryHolder.kind >= 0) {
	                            // The secondary icon is drawn first with phase 0 so the primary
	                            // icon, with its own phase, lies on top.
	                            IconRenderer.drawIconWithBadge(items[i].secondaryHolder.kind, g,
	                                    originX + cursorX + iconOffset, originY + cursorY + iconOffset,
	                                    -1, 0, items[i].secondaryHolder.index, true, (byte) 0);
	                            IconRenderer.drawIconWithBadge(items[i].primaryHolder.kind, g,
	                                    originX + cursorX + iconOffset, originY + cursorY + iconOffset,
	                                    -1, 0, items[i].primaryHolder.index, true, items[i].primaryHolder.phase);
	                        } else {
	                            GraphicUtil.drawOutlinedString(g, items[i].text,
	                                    originX + cursorX + iconOffset, originY + cursorY + iconOffset,
	                                    0, 0xffffff, UiScreen.ANCHOR_LEFT);
	                        }
	                    }

	                    // Uses the icon renderer's cell size, not this grid's cellWidth and
	                    // cellHeight.
	                    if (markedIndex == i) {
	                        g.setColor(0xff0000);
	                        g.drawRect(originX + cursorX, originY + cursorY,
	                                IconRenderer.cellWidth, IconRenderer.cellHeight);
	                    }

	                    // The tooltip anchor follows the selected cell, just below and right of
	                    // its icon; while that cell is off-screen or mode is 2, tipX and tipY keep
	                    // their last values.
	                    if (open && selectedIndex == i && mode != 2) {
	                        tipX = originX + cursorX + IconRenderer.cellWidth + 1;
	                        tipY = originY + cursorY + IconRenderer.cellHeight + 2;
	                        GraphicUtil.drawHeadWindow(g, originX + cursorX, originY + cursorY,
	                                UiScreen.ANCHOR_LEFT);
	                        if (mode == 0) {
	                            Animation anim = GameResources.getAnimation(GameResources.ANIM_HEAD);
	                            anim.advance();
	                        }
	                    }

	                    cursorX += cellWidth + padding;

	                    // Wraps after each full row; this holds because the loop starts at a
	                    // multiple of columns.
	                    if ((i + 1) % columns == 0) {
	                        cursorX = padding;
	                        cursorY += cellHeight + padding;
	                    }
	                }
	            }
	        }

	        // Arrows appear only when at least a full window of slots exists.
	        if (showArrows && items != null && items.length >= columns * pageRows) {
	            int ax = originX + innerWidth / 2 + 2;
	            // On platform 10 the arrows share the originY - 10 and originY + height - 10
	            // offsets of handleTouch's hit boxes.
	            if (GameConfig.platform == 10) {
	                if (pageIndex > 0) {
	                    GraphicUtil.drawRegionIcon(g, ax, originY - 10, 3);
	                }
	                // Down arrow while rows remain below the window: 20 slots, 4 columns and 3
	                // rows show it at pageIndex 1 (4 < 8) but not at 2 (8 < 8 fails).
	                if (pageIndex * columns < items.length - columns * pageRows) {
	                    GraphicUtil.drawRegionIcon(g, ax, originY + height - 10, 0);
	                }
	            } else {
	                ax = ax + 7;
	                if (pageIndex > 0) {
	                    GraphicUtil.drawRegionIcon(g, ax, originY - 8, 3);
	                }
	                if (pageIndex * columns < items.length - columns * pageRows) {
	                    GraphicUtil.drawRegionIcon(g, ax, originY + height - 8, 0);
	                }
	            }
	        }

	        // The thumb follows the selected row, selectedIndex / columns; on platform 10 the bar
	        // sits in the strip that paint and handleTouch test for drags.
	        if (scrollable && scrollBar.taskMax >= 0) {
	            if (GameConfig.platform == 10) {
	                scrollBar.drawScrollBar(g, selectedIndex / columns,
	                        originX + innerWidth + 20, originY + 8, height);
	            } else {
	                scrollBar.drawScrollBar(g, selectedIndex / columns,
	                        originX + innerWidth + 8, originY + 8, height - 12);
	            }
	        }

	        if (open && items != null) {
	            ShortcutSlot iShortcutTrigger = getSelectedItem();
	            if (iShortcutTrigger != null && iShortcutTrigger.text != null && !iShortcutTrigger.text.equals("")) {
	                // Box height grows by fontHeight + 3 per line; width is the widest of the
	                // whole text and each line, plus a 15 px margin.
	                Vector splitLines = TextList.splitString(iShortcutTrigger.text, "\n");
	                int lineY = 0;
	                int boxWidth = TextLayout.measureWidth(iShortcutTrigger.text) + 15;
	                Enumeration enu = splitLines.elements();

	                while (enu.hasMoreElements()) {
	                    lineY += GraphicUtil.fontHeight + 3;
	                    int lineWidth = TextLayout.measureWidth(enu.nextElement().toString()) + 15;
	                    if (lineWidth > boxWidth) {
	                        boxWidth = lineWidth;
	                    }
	                }

	                // show the tip on the left when it would run past the right edge
	                boolean flipped = false;
	                // Flips only when the box would overflow and more room lies left of tipX than
	                // right: with a 240 view, tipX 180 and a 100 px box, 280 > 240 and 180 > 60,
	                // so tipX becomes 80.
	                if (tipX + boxWidth > MainGameCanvas.viewWidth
	                        && tipX > MainGameCanvas.viewWidth - tipX) {
	                    tipX -= boxWidth;
	                    flipped = true;
	                }

	                GraphicUtil.drawItemMessageBox(g, GameResources.tipSprite,
	                        tipX - 11, tipY + 6, boxWidth, lineY, flipped);
	                g.setColor(0);
	                // Drawn after the box so the text lies on top, wrapped to boxWidth.
	                TextLayout.drawText(g, iShortcutTrigger.text, tipX - 5, tipY + 8, boxWidth);
	            }
	        }
	    }

	    /**
	     * Handles at most one navigation key per call, tried in the order up, down, left, right,
	     * then lets the window follow the selection.
	     */
	    public final void update() {
	        if (pageRows <= 0) {
	            // Uses cellWidth plus padding as the row pitch: height 130, cellWidth 40 and
	            // padding 2 give 3 rows.
	            pageRows = (byte) (height / (cellWidth + padding));
	        }

	        if (items != null) {
	            if (KeyState.consumeKey(0, true)) {
	                movePrevious();
	            } else if (KeyState.consumeKey(1, true)) {
	                moveNext();
	            } else if (KeyState.consumeKey(2, true)) {
	                selectedIndex -= 1;
	                direction = 2;
	                clampSelection();
	            } else if (KeyState.consumeKey(3, true)) {
	                selectedIndex += 1;
	                direction = 3;
	                clampSelection();
	            }

	            if (pageRows > 0) {
	                // The window moves one row per call, so after a wrap from the end to slot 0 it
	                // scrolls back over several calls; the >= 0 test keeps a cleared selection
	                // from scrolling.
	                if (selectedIndex >= columns * (pageRows + pageIndex)) {
	                    pageIndex += 1;
	                } else if (selectedIndex < columns * pageIndex && selectedIndex >= 0) {
	                    pageIndex -= 1;
	                }
	            }
	        }

	        // Key 4 is checked before 16, so when 4 fires, 16 stays unconsumed this call; key 9 is
	        // tried only when neither fired.
	        if (KeyState.consumeKey(4, true) || KeyState.consumeKey(16, true)) {
	            if (listener != null) {
	                listener.onKey(12000);
	            }
	        } else if (KeyState.consumeKey(9, true) && listener != null) {
	            listener.onKey(13000);
	        }
	    }

	    private void moveNext() {
	        selectedIndex += columns;
	        direction = 1;
	        clampSelection();
	    }

	    private void movePrevious() {
	        selectedIndex -= columns;
	        direction = 0;
	        clampSelection();
	    }

	    /**
	     * Wraps rather than clamps: with 10 slots and 4 columns, up from 1 gives -3, which becomes
	     * 9, and down from 8 gives 12, which becomes 0. Code 14000 is sent on every call, even
	     * when nothing changed, and items must be non-null.
	     */
	    private void clampSelection() {
	        if (selectedIndex < 0) {
	            selectedIndex = items.length - 1;
	        }
	        if (selectedIndex >= items.length) {
	            selectedIndex = 0;
	        }
	        if (listener != null) {
	            listener.onKey(14000);
	        }
	    }

	    /**
	     * Closing hides the tooltip and the head window on the selected cell.
	     */
	    public final void clearSelection() {
	        selectedIndex = -1;
	        open = false;
	    }

	    public final void openList() {
	        // Reopening keeps the earlier selection; only a closed grid with nothing selected
	        // starts at slot 0.
	        if (!open && selectedIndex < 0) {
	            selectedIndex = 0;
	        }
	        open = true;
	    }

	    public final ShortcutSlot getSelectedItem() {
	        // Null when there are no items or the selection lies outside the array, including -1
	        // after clearSelection.
	        if (items == null || items.length == 0 || selectedIndex >= items.length || selectedIndex < 0) {
	            return null;
	        }
	        return items[selectedIndex];
	    }

	    /**
	     * A drag point from the canvas. It is kept only after a press has been stored by
	     * handleTouch, and the next paint applies it as one scroll step.
	     */
	    public static void setTouchPoint(int x, int y) {
	        if (touchX > 0) {
	            pendingTouch = x;
	            pendingY = y;
	        }
	    }

	    /**
	     * Tests targets in order (up arrow, down arrow, scroll strip, then cells) and returns true
	     * at the first hit; false when nothing is hit or, for cells, when no listener is set.
	     */
	    public final boolean handleTouch(int x, int y) {
	        int leftX = originX + innerWidth / 2 - 13;
	        // A 30x30 box around the up arrow near the horizontal middle; it acts like the up key.
	        if (GraphicUtil.isPointInRect(x, y, leftX, originY - 10, 30, 30)) {
	            movePrevious();
	            return true;
	        }

	        if (GraphicUtil.isPointInRect(x, y, leftX, originY + height - 10, 30, 30)) {
	            moveNext();
	            return true;
	        }

	        // A tap on the scroll strip of a closed, non-empty grid only opens it.
	        if (!open && scrollable && items != null && items.length > 0
	                && GraphicUtil.isPointInRect(x, y, originX + innerWidth + 20, originY, cellWidth, height)) {
	            openList();
	            return true;
	        }

	        int cellX = padding;
	        int cellY = padding;
	        // Stored only when the tap reaches the cell test, which lets setTouchPoint accept drag
	        // points from then on.
	        touchX = x;
	        touchY = y;

	        int startIdx = pageIndex * columns;
	        int endIdx = columns * (pageRows + pageIndex);

	        // Walks the visible cells in paint's order, but each hit box is a fixed 40x40 from the
	        // cell's top-left.
	        for (int i = startIdx; i < endIdx && i != itemCount; i++) {
	            if (GraphicUtil.isPointInRect(x, y,
	                    originX + cellX, originY + cellY, 40, 40) && listener != null) {
	                // A second tap on the selected cell confirms with 13000, the same code as key
	                // 9 in update; a first tap selects and sends 30000.
	                if (i == selectedIndex) {
	                    listener.onKey(13000);
	                    return true;
	                }
	                selectedIndex = i;
	                listener.onKey(30000);
	                return true;
	            }

	            cellX += cellWidth + padding;
	            if ((i + 1) % columns == 0) {
	                cellX = padding;
	                cellY += cellHeight + padding;
	            }
	        }

	        return false;
	    }
}
