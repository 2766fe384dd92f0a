/*
 * Shows an array of MenuItem rows one page at a time and tracks which row is selected. Rows are
 * drawn either as label-plus-icon rows or, after setColumns, as rows of text cells in fixed
 * columns. The owning screen calls paint each frame and calls handleInput or handlePointerPressed
 * for input. Page and selection changes are reported to the listener as onKey codes. currentPage
 * (counted from 1), pageCount and selectedIndex are kept in step by setItems, the page methods and
 * setSelectedIndex. Scroll bar drags pass through static fields shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PagedList {
    private int originX;
    private int originY;
    private int itemWidth;
    private int itemAreaHeight;
    private int itemHeight;
    private int selectedIndex;
    private MenuItem[] items;
    private boolean dirty = false;
    private byte state;
    private int topPadding = 2;
    private int linePadding = 2;
    public byte itemsPerPage = 5;
    public int currentPage = 1;
    public int pageCount = 1;
    private ScreenLifecycle listener;
    private boolean keyNavigationEnabled = true;
    private boolean wrapAround = false;
    public boolean enabled = true;
    /**
     * Number of whole CJK characters that fit across the list width. paint draws scrolling popups
     * only when this is above zero.
     */
    private byte columnCount;
    private boolean hasColumnLayout = false;
    private boolean scrollable = false;
    public int columnsPerPage = 1;
    public int columnGap = 0;
    /**
     * Drawn only on platform 10. handleInput reads its thumbY and itemHeight to judge drags.
     */
    private ScrollBar pageIndicator = new ScrollBar();
    public boolean highlightSelected = false;
    public boolean pagerVisible = false;
    private int[] columnX;
    private int[] columnWidths;
    private int[] columnMaxWidths;
    private byte[] columnTypes;
    /**
     * Holds ScrollingText objects for selected cells too wide for their column. paint builds them
     * lazily. They are cleared whenever the items, page or selection change, so they are rebuilt
     * for the new row.
     */
    private Vector popups = new Vector();
    /**
     * Static, so all lists share one touch sequence. handlePointerPressed stores the press here
     * and setTouchPoint stores a later point in the pending pair. handleInput compares the two and
     * then resets the pending pair to -1.
     */
    private static int lastTouchX = -1;
    private static int lastTouchY = -1;
    private static int pendingTouchX;
    private static int pendingTouchY;

    /**
     * Switches paint to the column layout. All four arrays are indexed by cell number, so each
     * must be at least as long as the longest item's cells array. Only cell types 0 and 1 are
     * drawn.
     */
    public final void setColumns(int[] columnX, int[] columnWidths, int[] columnMaxWidths, byte[] columnTypes) {
        this.columnX = columnX;
        this.columnWidths = columnWidths;
        this.columnMaxWidths = columnMaxWidths;
        this.columnTypes = columnTypes;
        this.hasColumnLayout = true;
    }

    public PagedList(int x, int y, int totalWidth, int totalHeight, int charWidth, int itemHeight, MenuItem[] items, ScreenLifecycle listener) {
        // The private constructor lays out and fills the list before the listener is set.
        this(x, y, totalWidth, totalHeight, itemHeight, items);
        this.listener = listener;
    }

    private PagedList(int x, int y, int totalWidth, int totalHeight, int itemHeight, MenuItem[] items) {
        this.originX = x;
        this.originY = y;
        this.itemWidth = totalWidth;
        this.itemAreaHeight = totalHeight;
        // On platform 10 rows are 10 pixels taller, which also gives fewer rows per page below.
        if (GameConfig.platform == 10) 
            this.itemHeight = itemHeight + 10;
        else 
            this.itemHeight = itemHeight;

        // The byte cast makes widths above 127 characters wrap.
        this.columnCount = (byte)(totalWidth / GraphicUtil.cjkCharWidth);
        // Example: totalHeight 100 and itemHeight 20 give 5 rows per page. With itemHeight 0 the
        // default of 5 is kept. This must come before setItems, which divides by itemsPerPage.
        if (this.itemHeight != 0) 
            this.itemsPerPage = (byte)(totalHeight / this.itemHeight);
        this.setItems(items);
        // Building a list pauses the game state whenever one exists.
        if (GameState.instance != null) 
            GameState.instance.pause();
    }

    /**
     * Replaces the rows and recomputes pageCount. The current page is kept unless it now lies past
     * the last page.
     */
    public final void setItems(MenuItem[] items) {
        MenuItem[] oldItems = this.items;
        // The old items are emptied and their slots nulled, so the caller must not keep using the
        // previous array.
        if (oldItems != null) {
            int n = oldItems.length;
            for (int i = 0; i < n; ++i) {
                MenuItem item = oldItems[i];
                if (item == null) continue;
                item.cells = null;
                item.label = null;
                oldItems[i] = null;
            }
        }
        if (items != null) {
            this.items = items;
            // Example: 12 items, 5 rows and 1 column give ceil(12 / 5) = 3 pages.
            this.pageCount = (int)Math.ceil((double)this.items.length / (this.itemsPerPage * this.columnsPerPage));
            this.selectedIndex = 0;
            // True only for an empty array. The selection then becomes -1, and getSelectedItem
            // returns null.
            if (this.selectedIndex == items.length) {
                --this.selectedIndex;
            }
        } else {
            this.items = null;
            this.pageCount = 1;
        }
        // An empty array gives 0 pages. At least one page is kept so that currentPage stays at 1
        // or more.
        if (this.pageCount == 0) {
            this.pageCount = 1;
        }
        if (this.currentPage > this.pageCount) {
            this.currentPage = this.pageCount;
        }
        // The popups belong to the old rows.
        this.popups.removeAllElements();
    }

    /**
     * Draws only in state 0: first the rows of the current page, then any scrolling popups, then
     * the pager on platform 10.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0: {
                if (this.hasColumnLayout) {
                    if (this.items != null) {
                        int rowY = this.topPadding + this.originY;
                        int popupCount = 0;
                        // Index of the first row on this page. The loop stops at the first index
                        // of the next page or at the end of items.
                        int pageStart = this.itemsPerPage * (this.currentPage - 1) * this.columnsPerPage;
                        for (int index = pageStart; index < this.items.length
                                && index != this.itemsPerPage * this.currentPage * this.columnsPerPage; ++index) {
                            int column = 0;
                            if (index >= this.itemsPerPage + pageStart && this.itemsPerPage != 0 && this.columnsPerPage > 1) {
                                // the second column starts again at the top row
                                if (index == this.itemsPerPage + pageStart) {
                                    rowY = this.topPadding + this.originY;
                                }
                                // Example: with 5 rows, 2 columns and page 1, indexes 5 to 9 get
                                // column 5 / 5 = 1 and are shifted right by itemWidth + columnGap.
                                column = index / (this.itemsPerPage * this.currentPage);
                            }
                            int columnOffset = column * (this.itemWidth + this.columnGap);
                            if (index < 0 || this.items[index] == null) continue;
                            // Per-cell clips narrow the clip, so it is widened back to the whole
                            // screen before each row's highlight is drawn.
                            graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
                            if (GameConfig.platform == 10) {
                                if (index == this.selectedIndex) {
                                    if (this.highlightSelected) {
                                        GraphicUtil.drawYellowFrame(graphics, this.originX - 1 + columnOffset, rowY - 10, this.itemWidth, this.itemHeight + 7);
                                    } else {
                                        GraphicUtil.drawTitleBar(graphics, this.originX - 1 + columnOffset, rowY - 2, this.itemWidth, this.itemHeight + 1);
                                    }
                                }
                            } else if (index == this.selectedIndex) {
                                GraphicUtil.drawTitleBar(graphics, this.originX - 1 + columnOffset, rowY - 2, this.itemWidth, this.itemHeight + 1);
                            }
                            MenuItem item = this.items[index];
                            // An item without cells takes up a row but draws nothing beyond the
                            // highlight.
                            byte cellCount = item.cells == null ? (byte)0 : (byte)item.cells.length;
                            if (cellCount > 0) {
                                for (int cell = 0; cell < cellCount; ++cell) {
                                    String string = this.items[index].getCell(cell);
                                    if (this.columnTypes[cell] == 0) {
                                        // selected text that does not fit is shown as scrolling text
                                        if (index == this.selectedIndex && TextLayout.measureWidth(string) > this.columnMaxWidths[cell]) {
                                            ++popupCount;
                                            // popupCount counts overflowing selected cells in this
                                            // frame. A ScrollingText is added for a cell only the
                                            // first time, then reused every frame until popups is
                                            // cleared.
                                            if (popupCount > this.popups.size()) {
                                                this.popups.addElement(new ScrollingText(string, this.columnX[cell] + columnOffset, rowY, this.columnMaxWidths[cell], this.columnWidths[cell]));
                                            }
                                        } else {
                                            // Text that fits, or that is not selected, is clipped
                                            // to its column and one font height.
                                            graphics.setClip(this.columnX[cell] + columnOffset, rowY, this.columnMaxWidths[cell], GraphicUtil.fontHeight);
                                            TextLayout.drawTextColored(graphics, string, this.columnX[cell] + columnOffset, rowY, this.columnMaxWidths[cell], this.columnWidths[cell]);
                                        }
                                    } else if (this.columnTypes[cell] == 1) {
                                        if (GameConfig.platform == 10) {
                                            graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
                                        } else {
                                            graphics.setClip(this.columnX[cell] + columnOffset, rowY, this.columnMaxWidths[cell], GraphicUtil.fontHeight);
                                        }
                                        if (string == null) {
                                            string = "null";
                                        }
                                        TextLayout.drawTextColored(graphics, string, this.columnX[cell] + columnOffset, rowY, this.columnMaxWidths[cell], this.columnWidths[cell]);
                                    }
                                }
                            }
                            // Example: itemHeight 20 and topPadding 2 give a step of 28 pixels per
                            // row. handlePointerPressed uses the same step.
                            rowY += this.itemHeight + 4 * this.topPadding;
                        }
                    }
                } else {
                    if (this.items != null) {
                        int x = this.originX;
                        int rowY = this.topPadding + this.originY;
                        int color = graphics.getColor();
                        // Page end cut to the item count. Example: 12 items on page 3 with 5 rows
                        // end at 12.
                        int pageEnd = this.itemsPerPage * this.currentPage * this.columnsPerPage;
                        if (this.items.length < pageEnd) {
                            pageEnd = this.items.length;
                        }
                        // The page start counts columnsPerPage. Items from itemsPerPage past the
                        // page start onward go into a second column at itemWidth + columnGap.
                        int pageStart = this.itemsPerPage * (this.currentPage - 1) * this.columnsPerPage;
                        for (int index = pageStart; index < pageEnd; ++index) {
                            if (index == pageStart + this.itemsPerPage) {
                                x = this.itemWidth + this.columnGap;
                                rowY = this.topPadding + this.originY;
                            }
                            if (index < 0 || this.items[index] == null) continue;
                            graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
                            if (this.highlightSelected && index == this.selectedIndex) {
                                // The yellow frame takes its height from measureWrapped of the
                                // label at itemWidth, not from itemHeight.
                                int frameHeight = TextLayout.measureWrapped(this.items[index].label, this.itemWidth);
                                GraphicUtil.drawYellowFrame(graphics, x - 8, rowY, this.itemWidth, frameHeight);
                            } else if (index == this.selectedIndex) {
                                GraphicUtil.drawTitleBar(graphics, x - 8, rowY, this.itemWidth, this.itemHeight);
                            }
                            // Restores the color read before the loop, after the highlight has
                            // been drawn.
                            graphics.setColor(color);
                            TextLayout.drawText(graphics, this.items[index].label, x, rowY + this.linePadding, this.itemWidth);
                            // With linePadding 2 the icon is offset 8 pixels right and 4 pixels
                            // down from the text start.
                            IconRenderer.drawIcon(this.items[index].info.kind, graphics, x + 4 * this.linePadding, rowY + 2 * this.linePadding, -1, 0, this.items[index].info.index, true);
                            rowY += this.itemHeight + 4 * this.topPadding;
                        }
                    }
                }
                if (this.popups != null) {
                    int n = this.popups.size();
                    // Popups are drawn after all rows, so they lie on top of them.
                    if (this.columnCount > 0) {
                        for (int i = 0; i < n; ++i) {
                            ScrollingText scrollingText = (ScrollingText)this.popups.elementAt(i);
                            if (scrollingText != null) {
                                scrollingText.draw(graphics);
                            }
                        }
                    }
                }
                // The scroll bar sits 14 pixels right of the rows. Its bounds, 36 wide and
                // itemAreaHeight + 20 tall, match the hit boxes in handleInput and
                // handlePointerPressed.
                if (GameConfig.platform == 10 && this.pagerVisible && this.items != null && this.items.length > 0) {
                    this.pageIndicator.taskMax = this.pageCount;
                    this.pageIndicator.drawScrollBar(graphics, this.currentPage - 1, this.originX + this.itemWidth + 14, this.originY, this.itemAreaHeight + 20);
                    if (this.pageCount > 1) {
                        if (this.currentPage != 1) {
                            // Since >> binds after +, the arrow x is (2 * originX + itemWidth +
                            // 25) >> 1. handlePointerPressed uses the same expression for its hit
                            // box.
                            GraphicUtil.drawRegionIcon(graphics, this.originX + (this.originX + this.itemWidth + 25) >> 1, this.originY - 15, 1);
                        }
                        if (this.currentPage != this.pageCount) {
                            GraphicUtil.drawRegionIcon(graphics, this.originX + (this.originX + this.itemWidth + 25) >> 1, this.originY + this.itemAreaHeight + 10, 2);
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Does nothing while disabled. On platform 10 only scroll bar drags are handled here. Other
     * platforms use key navigation.
     */
    public final void handleInput() {
        if (!this.enabled) {
            return;
        }
        if (GameConfig.platform == 10) {
            // Runs only after a press inside the scroll bar area followed by a setTouchPoint call,
            // which leaves pendingTouchX at a value other than -1.
            if (GameConfig.platform == 10 && this.pagerVisible && this.items != null && this.items.length > 0
                    && GraphicUtil.isPointInRect(lastTouchX, lastTouchY, this.originX + this.itemWidth + 14, this.originY, 36, this.itemAreaHeight + 20)
                    && pendingTouchX != -1) {
                // Positive for a downward drag. Example: a press at y 100, thumbY 90 and
                // pageIndicator.itemHeight 30 mean the drag must exceed 30 - 10 = 20 pixels to
                // turn the page.
                int dragDistance = pendingTouchY - lastTouchY;
                if (dragDistance > 0) {
                    // dragged past the end of the scroll bar: go to the next page
                    if (this.pageIndicator.itemHeight - (lastTouchY - this.pageIndicator.thumbY) < dragDistance) {
                        // Paging forward wraps from the last page to page 1 and selects that
                        // page's first row. Clearing the stored press makes one drag turn only one
                        // page.
                        ++this.currentPage;
                        if (this.currentPage > this.pageCount) {
                            this.currentPage = 1;
                        }
                        this.selectedIndex = this.itemsPerPage * (this.currentPage - 1);
                        this.popups.removeAllElements();
                        lastTouchX = -1;
                        lastTouchY = -1;
                        if (this.listener != null) {
                            this.listener.onKey(11600);
                        }
                    }
                } else if (pendingTouchY < this.pageIndicator.thumbY) {
                    // Paging back, taken when the pending point lies above thumbY, stops at page 1
                    // and does not wrap.
                    --this.currentPage;
                    if (this.currentPage <= 0) {
                        ++this.currentPage;
                    }
                    this.selectedIndex = this.itemsPerPage * (this.currentPage - 1);
                    this.popups.removeAllElements();
                    if (this.listener != null) {
                        this.listener.onKey(11600);
                    }
                }
                // Each pending point is used only once.
                pendingTouchX = -1;
                pendingTouchY = -1;
            }
            return;
        }
        // Navigation runs first. Keys 4 and 9 are then reported to the listener as 10000 and
        // 11000.
        this.handleKeys();
        if (this.listener != null) {
            if (KeyState.consumeKey(4, true)) {
                this.listener.onKey(10000);
            }
            if (KeyState.consumeKey(9, true)) {
                this.listener.onKey(11000);
            }
        }
    }

    /**
     * Moves the selection by one row or one page based on the consumed key, then moves the page
     * along when the selection leaves it. Page bounds here count itemsPerPage alone.
     */
    private void handleKeys() {
        if (this.items == null) {
            return;
        }
        boolean moved = false;
        // At most one of these keys is taken per call, checked in this order.
        if (KeyState.consumeKey(0, true)) {
            --this.selectedIndex;
            moved = true;
        } else if (KeyState.consumeKey(1, true)) {
            ++this.selectedIndex;
            moved = true;
        } else if (KeyState.consumeKey(2, true)) {
            this.previousPage();
            moved = true;
        } else if (KeyState.consumeKey(3, true)) {
            this.nextPage();
            moved = true;
        } else if (this.keyNavigationEnabled) {
            if (KeyState.consumeKey(21, true)) {
                this.nextPage();
                moved = true;
            }
        }
        // Example with 12 items and 5 rows: up from index 0 on page 1 gives -1. previousPage then
        // wraps to page 3 and selects 14, clamped to 11.
        if (this.selectedIndex < (this.currentPage - 1) * this.itemsPerPage) {
            this.previousPage();
        }
        // Down from index 11 on page 3 gives 12, past the end. nextPage then wraps to page 1 and
        // selects 0.
        if (this.selectedIndex >= this.currentPage * this.itemsPerPage || this.selectedIndex >= this.items.length) {
            this.nextPage();
        }
        // The listener hears nothing when only the bounds checks ran.
        if (moved) {
            this.notifyChanged();
        }
    }

    /**
     * Reports code 11500 to the listener and drops the popups, so scrolling text is rebuilt for
     * the new row.
     */
    private void notifyChanged() {
        if (this.listener != null) {
            this.listener.onKey(11500);
        }
        this.popups.removeAllElements();
    }

    /**
     * Wraps past the last page to page 1 and selects that page's first row, itemsPerPage *
     * (currentPage - 1).
     */
    public final void nextPage() {
        ++this.currentPage;
        if (this.currentPage > this.pageCount) {
            this.currentPage = 1;
        }
        this.selectedIndex = this.itemsPerPage * (this.currentPage - 1);
        this.popups.removeAllElements();
    }

    /**
     * Wraps from page 1 to the last page and selects that page's last row, clamped to the last
     * item. Requires a non-null items array.
     */
    public final void previousPage() {
        --this.currentPage;
        if (this.currentPage == 0) {
            this.currentPage = this.pageCount;
        }
        // Example: 12 items and 5 rows, moving back to page 3, give 14, clamped to 11.
        this.selectedIndex = this.itemsPerPage * this.currentPage - 1;
        if (this.selectedIndex >= this.items.length) {
            this.selectedIndex = this.items.length - 1;
        }
        this.popups.removeAllElements();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void removeItem(int n) {
        // An n outside the array leaves the list unchanged.
        if (n >= 0 && n < this.items.length) {
            MenuItem[] menuItemArray = new MenuItem[this.items.length - 1];
            // Copies the rows before n, then shifts the rows after n down by one. Example:
            // removing index 1 from 4 items copies index 0, then indexes 2 and 3 into slots 1 and
            // 2.
            System.arraycopy(this.items, 0, menuItemArray, 0, n);
            if (n < this.items.length - 1) {
                System.arraycopy(this.items, n + 1, menuItemArray, n, this.items.length - 1 - n);
            }
            this.items = menuItemArray;
            // handleKeys runs its page bound checks, so a selection past the new end moves to
            // another page. It also consumes any pending navigation key.
            this.handleKeys();
        }
    }

    /**
     * Sets the page that holds index n, counting itemsPerPage rows per page. There is no range
     * check against items.
     */
    public final void setSelectedIndex(int n) {
        this.selectedIndex = n;
        if (n < 0) {
            this.currentPage = 1;
        } else {
            // Example: n 7 with 5 rows gives ceil(8 / 5) = 2.
            this.currentPage = (int)Math.ceil((double)(n + 1) / this.itemsPerPage);
        }
    }

    public final MenuItem[] getItems() {
        return this.items;
    }

    /**
     * With selection -1 no row is highlighted and getSelectedItem returns null. handleInput
     * ignores input until enabled is set again, for example by a touch on the scroll bar.
     */
    public final void disable() {
        this.enabled = false;
        this.selectedIndex = -1;
        this.popups.removeAllElements();
    }

    /**
     * Stores the point only after a press with lastTouchX above 0 has been recorded. The scroll
     * bar drag in handleInput needs that press.
     */
    public static void setTouchPoint(int x, int y) {
        if (lastTouchX > 0) {
            pendingTouchX = x;
            pendingTouchY = y;
        }
    }

    /**
     * Hit-tests a press in this order: the scroll bar of a disabled list, the two page arrows,
     * then the rows. Returns true when one of them took the press. The press is stored for later
     * drags in every case.
     */
    public final boolean handlePointerPressed(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        int pageStart = this.itemsPerPage * (this.currentPage - 1);
        // touching the scroll bar of a disabled list enables it
        if (!this.enabled && this.pagerVisible && this.items != null && this.items.length > 0
                && GraphicUtil.isPointInRect(x, y, this.originX + this.itemWidth + 14, this.originY, 36, this.itemAreaHeight + 20)) {
            // Re-enabling restores a usable selection: -1 from disable becomes 0.
            this.enabled = true;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            } else if (this.items != null && this.selectedIndex > this.items.length) {
                this.selectedIndex = 0;
            }
            return true;
        }
        // The arrow boxes are 30 by 30 at the positions where paint draws the arrows. The upper
        // arrow reports code 11700 and the lower arrow reports 11800.
        if (this.pageCount > 1 && this.pagerVisible) {
            if (this.currentPage != 1 && GraphicUtil.isPointInRect(x, y, this.originX + (this.originX + this.itemWidth + 25) >> 1, this.originY - 15, 30, 30)) {
                --this.currentPage;
                if (this.currentPage <= 0) {
                    ++this.currentPage;
                }
                this.selectedIndex = pageStart;
                this.popups.removeAllElements();
                if (this.listener != null) {
                    this.listener.onKey(11700);
                }
                return true;
            }
            if (this.currentPage != this.pageCount && GraphicUtil.isPointInRect(x, y, this.originX + (this.originX + this.itemWidth + 25) >> 1, this.originY + this.itemAreaHeight + 10, 30, 30)) {
                ++this.currentPage;
                if (this.currentPage > this.pageCount) {
                    this.currentPage = 1;
                }
                this.selectedIndex = pageStart;
                this.popups.removeAllElements();
                if (this.listener != null) {
                    this.listener.onKey(11800);
                }
                return true;
            }
        }
        // Rows are laid out as in paint's column layout, with the same first row, row step and
        // column split, so taps land on the rows drawn there.
        int topY = this.topPadding + this.originY;
        int rowY = topY;
        if (this.items != null) {
            int rowStep = this.itemHeight + 4 * this.topPadding;
            int end = Math.min(this.items.length, this.itemsPerPage * this.currentPage * this.columnsPerPage);
            for (int index = pageStart * this.columnsPerPage; index < end; ++index) {
                int column = 0;
                // Example: with 5 rows, 2 columns and page 1, index 7 is in column 7 / 5 = 1, two
                // rows below the reset at index 5.
                if (index >= this.itemsPerPage + pageStart * this.columnsPerPage && this.itemsPerPage != 0 && this.columnsPerPage > 1) {
                    if (index == this.itemsPerPage + pageStart * this.columnsPerPage) {
                        rowY = topY;
                    }
                    column = index / (this.itemsPerPage * this.currentPage);
                }
                if (GraphicUtil.isPointInRect(x, y, column * (this.itemWidth + this.columnGap) + this.originX, rowY, this.itemWidth, this.itemHeight)) {
                    // A first tap selects a row. A tap on the row already selected sends 11000,
                    // the same code key 9 sends in handleInput.
                    if (index != this.selectedIndex) {
                        this.selectedIndex = index;
                        this.popups.removeAllElements();
                    } else if (this.listener != null) {
                        this.listener.onKey(11000);
                    }
                    // Both cases also report 11500 and clear the popups.
                    this.notifyChanged();
                    return true;
                }
                rowY += rowStep;
            }
        }
        return false;
    }

    public final void setListener(ScreenLifecycle screenLifecycle) {
        this.listener = screenLifecycle;
    }

    /**
     * Returns null for an empty or disabled list, an index out of range, or an empty slot.
     */
    public final MenuItem getSelectedItem() {
        if (this.items != null && this.selectedIndex >= 0 && this.items.length > this.selectedIndex && this.items[this.selectedIndex] != null) {
            return this.items[this.selectedIndex];
        }
        return null;
    }
}
