/*
 * Draws a list of strings in one of two states. Expanded, it stacks every entry one font line
 * apart with the selection in yellow; collapsed, it shows only the selected entry. A tap on a row
 * selects it and collapses the list. Static helpers cover splitting, blank checks and hex padding.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextList {

    public boolean expanded;
    public byte selectedIndex;
    private String[] items;
    private int x, y;
    private int itemWidth;


    /**
     * Width is the longest entry's character count times cjkCharWidth, with a minimum of one
     * character; entries of 2 and 4 characters give 4 * cjkCharWidth. With null items nothing is
     * stored, and paint draws nothing.
     */
    public TextList(String[] newItems, int newX, int newY) {
        expanded = false;
        x = newX;
        y = newY;
        if (newItems != null) {
            this.items = newItems;
            int maxLength = 1;
            for (int i = 0; i < newItems.length; i++) {
                if (newItems[i].length() > maxLength) {
                    maxLength = newItems[i].length();
                }
            }
            itemWidth = maxLength * GraphicUtil.cjkCharWidth;
        }
    }

    public final void paint(Graphics graphics) {
        if (items == null) {
            return;
        }
        if (expanded) {
            int cy = y;
            for (int i = 0; i < items.length; i++) {
                graphics.setColor(21, 65, 85);
                graphics.fillRect(x - 6, cy, itemWidth + 5, GraphicUtil.fontHeight);
                graphics.setColor(0x00a7fd);
                graphics.drawRect(x - 6, cy, itemWidth + 5, GraphicUtil.fontHeight);
                if (i == selectedIndex) {
                    graphics.setColor(0xffff00);
                } else {
                    graphics.setColor(0x9aaa00);
                }
                graphics.drawString(items[i], x - 2, cy, UiScreen.ANCHOR_LEFT);
                cy += GraphicUtil.fontHeight;
            }
        } else {
            String displayText = "";
            graphics.setColor(0xffff00);
            // An out-of-range selection shows an empty string instead of throwing.
            if (items != null) {
                displayText = (selectedIndex >= 0 && selectedIndex < items.length) ? items[selectedIndex] : "";
            }
            graphics.drawString(displayText, x - 2, y, UiScreen.ANCHOR_LEFT);
        }
    }

    /**
     * Rows are hit-tested at their expanded positions whatever the state, each fontHeight tall,
     * spanning x - 5 to x + itemWidth + 5, slightly wider than the painted boxes.
     */
    public final boolean handlePointer(int px, int py) {
        for (int i = 0; i < items.length; i++) {
            if (GraphicUtil.isPointInRect(px, py, x - 5, y + i * GraphicUtil.fontHeight, itemWidth + 10, GraphicUtil.fontHeight)) {
                this.selectedIndex = (byte) i;
                expanded = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on every occurrence of separator and keeps empty parts: "a,,b" with "," gives "a",
     * "", "b". A trailing separator adds a final "", and text without the separator yields one
     * element.
     */
    public static Vector splitString(String source, String separator) {
        Vector parts = new Vector();
        String currentString = source;
        while (currentString.indexOf(separator) != -1) {
            parts.addElement(currentString.substring(0, currentString.indexOf(separator)));
            currentString = currentString.substring(currentString.indexOf(separator) + separator.length());
        }
        parts.addElement(currentString);
        return parts;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().equals("");
    }


    /**
     * Returns lowercase hex left-padded with zeros to six digits, e.g. 255 gives "0000ff". Longer
     * results such as 0x1234567, or the eight digits of a negative value, come back unpadded.
     */
    public static String formatHex(int value, int width) {
        String hexString = Integer.toHexString(value);
        int paddingZeros = 6 - hexString.length();
        StringBuffer paddedHex = new StringBuffer();
        for (int i = 0; i < paddingZeros; i++) {
            paddedHex.append(0);
        }
        paddedHex.append(hexString);
        return paddedHex.toString();
    }

    public TextList() {
    }
}
