// Static renderer for text with inline markup (colour spans, icons, numbers), wrapped to a width.
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Markup, each tag opened by '/' and an upper-case letter and closed by the lower-case letter and
 * '/':
 * <ul>
 * <li>{@code /Y<colour>text y/} draws text in a colour, given as "0xRRGGBB" or as a decimal
 * number; spans may nest.</li>
 * <li>{@code /Z<type+10><frame+10>z/} an icon, frame of GameResources.sprites[type].</li>
 * <li>{@code /Q<id>q/} frame id of pageFont.</li>
 * <li>{@code /L<n>l/} the number n in the digits of altFont.</li>
 * <li>{@code /X<type+10><frame+10><count+10><colour>x/} an icon with a count badge; the colour is
 * used for the rest of the text.</li>
 * <li>{@code /E...e/} link data, never drawn.</li>
 * <li>{@code /C<n>text c/} text in the colour of item quality n (one digit), Item.colorOf(n), a
 * span as Y's.</li>
 * </ul>
 * A '/' that does not open a complete tag is drawn as it is. Lines break at '\n' and before an
 * element that would pass the width. Text and icons are drawn top-aligned, and a line is as high
 * as the font or its tallest icon.
 */
public final class TextLayout {
    /** Icon sheet of the Q tag. */
    public static SpriteSheet pageFont;
    /** Digit sheet of the L tag, frames 0 to 9. */
    public static SpriteSheet altFont;
    /** The x just past the last element of the last draw call. */
    public static int curX;
    /** When not 0, lines whose top is at or below maxY are laid out but not drawn. */
    public static int maxY;
    /** Lines laid out by the draw calls since it was last set to 0. */
    public static int spare;

    private static final String TAGS = "YZQLXEC";
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    /**
     * Outer colours of open Y and C spans, one per nesting level; eight levels are recorded.
     */
    private static int[] colorStack = new int[8];

    private TextLayout() {
    }

    /**
     * Draws s from (x, y) in the current colour of g, wrapped to width, and returns the height
     * used, the same as measureWrapped(s, width).
     */
    public static int drawText(Graphics g, String s, int x, int y, int width) {
        return layout(g, s, x, y, width, g.getColor());
    }

    /** Like drawText, with color for the text outside colour spans. */
    public static int drawTextColored(Graphics g, String s, int x, int y, int width, int color) {
        return layout(g, s, x, y, width, color);
    }

    /** Width of the widest line of s, markup removed and icons counted, without wrapping. */
    public static int measureWidth(String s) {
        // layout moves curX and counts lines into spare, so both are saved and put back; a measure
        // leaves them as the last draw set them.
        int savedX = curX;
        int savedSpare = spare;
        // A null Graphics lays out without drawing, and with an unbounded width only '\n' breaks
        // lines.
        layout(null, s, 0, 0, Integer.MAX_VALUE, 0);
        int w = widest;
        curX = savedX;
        spare = savedSpare;
        return w;
    }

    /** Height drawText would return for s at width. */
    public static int measureWrapped(String s, int width) {
        int savedX = curX;
        int savedSpare = spare;
        int h = layout(null, s, 0, 0, width, 0);
        curX = savedX;
        spare = savedSpare;
        return h;
    }

    // Layout state shared by the helpers while one call runs; widest is the widest line so far.
    private static int widest;
    /**
     * All of this is static, so layout calls must never run at the same time, for example from two
     * threads.
     */
    private static Graphics gfx;
    private static int left;
    private static int right;
    private static int penX;
    private static int lineTop;
    private static int lineHeight;
    private static boolean lineUsed;
    private static boolean visible;

    private static int layout(Graphics g, String s, int x, int y, int width, int color) {
        curX = x;
        widest = 0;
        // Null or empty text gives 0, leaves spare unchanged and sets curX to x.
        if (s == null || s.length() == 0) {
            return 0;
        }
        gfx = g;
        left = x;
        long r = (long) x + width;
        // Clamped so penX + w cannot overflow. With x = 0 and width Integer.MAX_VALUE, right
        // becomes 1073741823.
        right = r > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE / 2 : (int) r;
        penX = x;
        lineTop = y;
        lineHeight = GraphicUtil.fontHeight;
        lineUsed = false;
        // A null Graphics is never drawn to; maxY hides lines from their top down.
        visible = g != null && (maxY == 0 || lineTop < maxY);
        int depth = 0;
        int current = color;
        setColor(color);
        int len = s.length();
        int runStart = -1;
        int runX = 0;
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            // Index just past the element that starts at i when it is markup or a line break.
            int next = -1;
            if (c == '\n') {
                next = i + 1;
            } else if ((c == 'y' || c == 'c') && depth > 0 && i + 1 < len && s.charAt(i + 1) == '/') {
                next = i + 2;
            } else if (c == '/' && i + 1 < len && TAGS.indexOf(s.charAt(i + 1)) >= 0) {
                char tag = s.charAt(i + 1);
                if (tag == 'Y') {
                    int[] parsed = parseColor(s, i + 2, len);
                    // "/Y" without a readable colour is no tag, so its '/' is drawn.
                    if (parsed[1] > i + 2) {
                        next = parsed[1];
                    }
                } else if (tag == 'C') {
                    if (i + 2 < len && s.charAt(i + 2) >= '0' && s.charAt(i + 2) <= '9') {
                        next = i + 3;
                    }
                } else {
                    // The closing mark is the tag letter in lower case plus '/', so "z/" closes Z.
                    // The first one found ends the body, so a body cannot contain it. A tag that
                    // is never closed is drawn as text.
                    int end = s.indexOf(String.valueOf((char) (tag + ('a' - 'A'))) + "/", i + 2);
                    if (end >= 0) {
                        next = end + 2;
                    }
                }
            }
            if (next < 0) {
                // A plain character.
                int w = GraphicUtil.font.charWidth(c);
                // Only a line that already holds something wraps. A character wider than the whole
                // width therefore gets a line to itself instead of wrapping forever.
                if (lineUsed && penX + w > right) {
                    if (runStart >= 0) {
                        // The pending run is drawn at the current lineTop, so it must go out
                        // before newLine moves it.
                        drawRun(s, runStart, i - runStart, runX);
                        runStart = -1;
                    }
                    newLine();
                }
                if (runStart < 0) {
                    runStart = i;
                    runX = penX;
                }
                penX += w;
                lineUsed = true;
                i++;
                continue;
            }
            // Pending text is drawn before any markup is acted on; otherwise a colour change would
            // draw it in the new colour.
            if (runStart >= 0) {
                drawRun(s, runStart, i - runStart, runX);
                runStart = -1;
            }
            if (c == '\n') {
                newLine();
            } else if (c == 'y' || c == 'c') {
                depth--;
                current = colorStack[depth];
                setColor(current);
            } else {
                char tag = s.charAt(i + 1);
                if (tag == 'Y' || tag == 'C') {
                    // Spans deeper than the stack keep their colour until the end of the text.
                    if (depth < colorStack.length) {
                        colorStack[depth++] = current;
                    }
                    // C takes one digit, 0 to 9, as the quality passed to Item.colorOf.
                    current = tag == 'Y' ? parseColor(s, i + 2, len)[0] : Item.colorOf((byte) (s.charAt(i + 2) - '0'));
                    setColor(current);
                } else {
                    // The body lies between the two tag characters and the closing two characters.
                    String body = s.substring(i + 2, next - 2);
                    if (tag == 'Z') {
                        // The Z body is a two-digit type followed by the frame, both plus 10, so
                        // "1213" means sheet 2, frame 3. An unreadable type gives -11, which finds
                        // no sheet, so nothing is placed.
                        if (body.length() > 2) {
                            placeImage(sheetOf(toInt(body.substring(0, 2)) - 10),
                                    toInt(body.substring(2)) - 10, 0);
                        }
                    } else if (tag == 'Q') {
                        placeImage(pageFont, toInt(body), 0);
                    } else if (tag == 'L') {
                        placeNumber(body, current);
                    } else if (tag == 'X') {
                        // The X body is type, frame and count, two digits each and each plus 10,
                        // then an optional colour. "121315" means sheet 2, frame 3, badge 5. The
                        // colour is set without a push, so no closing tag restores it.
                        if (body.length() >= 6) {
                            placeImage(sheetOf(toInt(body.substring(0, 2)) - 10),
                                    toInt(body.substring(2, 4)) - 10, toInt(body.substring(4, 6)) - 10);
                            int[] parsed = parseColor(body, 6, body.length());
                            if (parsed[1] > 6) {
                                current = parsed[0];
                                setColor(current);
                            }
                        }
                    }
                    // E holds link data only and takes no room.
                }
            }
            i = next;
        }
        if (runStart >= 0) {
            drawRun(s, runStart, len - runStart, runX);
        }
        // Lines ended by '\n' or by wrapping are already counted in lineTop; the last line counts
        // only if it holds something. With a 12-pixel font, "ab\ncd" gives 24, while "ab\n" gives
        // 12 and adds 1 to spare.
        int height = lineTop - y;
        if (lineUsed) {
            height += lineHeight;
            spare++;
            if (penX - left > widest) {
                widest = penX - left;
            }
        }
        // This is the pen position on the last line, even when the text wrapped.
        curX = penX;
        // g is left in the base colour, not in the colour it had before the call.
        setColor(color);
        gfx = null;
        return height;
    }

    private static void newLine() {
        if (penX - left > widest) {
            widest = penX - left;
        }
        lineTop += lineHeight;
        // Each line starts at the font height; images placed on it can only raise it.
        lineHeight = GraphicUtil.fontHeight;
        penX = left;
        lineUsed = false;
        spare++;
        // Lines past maxY are still laid out and counted, so heights and spare match a full draw.
        visible = gfx != null && (maxY == 0 || lineTop < maxY);
    }

    private static void setColor(int color) {
        if (gfx != null) {
            gfx.setColor(color);
        }
    }

    private static void drawRun(String s, int start, int length, int x) {
        if (visible && length > 0) {
            gfx.drawSubstring(s, start, length, x, lineTop, ANCHOR);
        }
    }

    /** Places one image, wrapping first when it does not fit; a missing image takes no room. */
    private static void placeImage(SpriteSheet sheet, int frame, int count) {
        Image img = sheet == null ? null : sheet.getFrame(frame);
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        if (lineUsed && penX + w > right) {
            newLine();
        }
        // Everything is top-aligned, so a taller image does not shift what was already drawn on
        // the line; it only pushes the next line down.
        if (img.getHeight() > lineHeight) {
            lineHeight = img.getHeight();
        }
        if (visible) {
            gfx.drawImage(img, penX, lineTop, ANCHOR);
            if (count > 0) {
                // The badge is anchored at the image's lower right corner. Counts from the X tag
                // range from 1 to 89, which fits in a byte.
                IconRenderer.drawBadge(gfx, penX + w, lineTop + img.getHeight(), (byte) count);
            }
        }
        penX += w;
        lineUsed = true;
    }

    /** Digits from altFont, or the number as text in the current colour when a digit is missing. */
    private static void placeNumber(String digits, int color) {
        int w = 0;
        int h = 0;
        // Images are used only when every character has a digit frame. A single missing frame, a
        // sign or an empty number falls back to text.
        boolean images = altFont != null && digits.length() > 0;
        for (int k = 0; images && k < digits.length(); k++) {
            char d = digits.charAt(k);
            Image img = d >= '0' && d <= '9' ? altFont.getFrame(d - '0') : null;
            if (img == null) {
                images = false;
            } else {
                w += img.getWidth();
                if (img.getHeight() > h) {
                    h = img.getHeight();
                }
            }
        }
        if (!images) {
            w = GraphicUtil.font.stringWidth(digits);
            h = GraphicUtil.fontHeight;
        }
        if (lineUsed && penX + w > right) {
            newLine();
        }
        if (h > lineHeight) {
            lineHeight = h;
        }
        if (visible) {
            if (images) {
                int dx = penX;
                for (int k = 0; k < digits.length(); k++) {
                    // These are the same frames found non-null in the loop above.
                    Image img = altFont.getFrame(digits.charAt(k) - '0');
                    gfx.drawImage(img, dx, lineTop, ANCHOR);
                    dx += img.getWidth();
                }
            } else {
                gfx.setColor(color);
                gfx.drawString(digits, penX, lineTop, ANCHOR);
            }
        }
        penX += w;
        lineUsed = true;
    }

    private static SpriteSheet sheetOf(int type) {
        // A type outside the sprites array gives no sheet, and the icon takes no room.
        if (type < 0 || GameResources.sprites == null || type >= GameResources.sprites.length) {
            return null;
        }
        return GameResources.sprites[type];
    }

    /**
     * Reads a colour at s[from..to): "0x" and up to six hex digits, or decimal digits while the
     * value stays within 0xFFFFFF. Returns {colour, index after it}; the index is from when there
     * is none.
     */
    private static int[] parseColor(String s, int from, int to) {
        int value = 0;
        int i = from;
        if (i + 1 < to && s.charAt(i) == '0' && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
            int k = i + 2;
            // At most six hex digits are read, so "0xFF00FFab" stops before 'a' and leaves "ab" as
            // text.
            while (k < to && k < i + 8 && hexDigit(s.charAt(k)) >= 0) {
                value = (value << 4) | hexDigit(s.charAt(k));
                k++;
            }
            if (k > i + 2) {
                return new int[] {value, k};
            }
            // "0x" with no hex digit after it reads as no colour.
            return new int[] {0, from};
        }
        while (i < to) {
            char d = s.charAt(i);
            // Reading stops at a non-digit or before passing 0xFFFFFF (16777215), so value * 10
            // never overflows. Digits right after a decimal colour join it: "/Y2555" is colour
            // 2555, not 255 followed by "5".
            if (d < '0' || d > '9' || value * 10 + (d - '0') > 0xFFFFFF) {
                break;
            }
            value = value * 10 + (d - '0');
            i++;
        }
        return new int[] {value, i};
    }

    private static int hexDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static int toInt(String digits) {
        try {
            // Surrounding spaces are allowed; any other unreadable text gives -1.
            return Integer.parseInt(digits.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
