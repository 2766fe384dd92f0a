// One-line marquee: text wider than its box scrolls to the left through the box and comes back.
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one line of text, markup allowed (see TextLayout), clipped to maxWidth from startX. Text
 * that fits stands still; wider text moves STEP pixels left per draw and, once gone past the left
 * edge, comes in again from the right edge.
 */
public final class ScrollingText {
    private static final int STEP = 2;

    public String text;
    /** Width of text; callers that set text directly set this too. */
    public int textWidth;
    public int startX;
    public int y;
    public int maxWidth;
    private int color;
    // Added to startX; 0 shows the start of the text.
    private int offset;

    public ScrollingText(String text, int x, int y, int maxWidth, int color) {
        this.text = text;
        this.textWidth = TextLayout.measureWidth(text);
        this.startX = x;
        this.y = y;
        this.maxWidth = maxWidth;
        this.color = color;
        this.offset = 0;
    }

    /**
     * The same text again changes nothing, so a caller may pass it every frame without stopping
     * the scroll.
     */
    public final void setText(String s) {
        if (s == null ? this.text == null : s.equals(this.text)) {
            return;
        }
        this.text = s;
        this.textWidth = TextLayout.measureWidth(s);
        this.offset = 0;
    }

    /** Draws inside (startX, y, maxWidth, font height); the clip of g is restored afterwards. */
    public final void draw(Graphics g) {
        if (this.text == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(this.startX, this.y, this.maxWidth, GraphicUtil.fontHeight);
        if (this.textWidth <= this.maxWidth) {
            // Text that now fits drops any scroll left over from a longer string.
            this.offset = 0;
        }
        // No width limit, so the line is never wrapped.
        TextLayout.drawTextColored(g, this.text, this.startX + this.offset, this.y,
                Integer.MAX_VALUE, this.color);
        // The clip is restored before the offset moves, so this frame used the old offset.
        g.setClip(clipX, clipY, clipW, clipH);
        if (this.textWidth > this.maxWidth) {
            this.offset -= STEP;
            // Example: maxWidth 100, textWidth 150. The offset goes 0, -2, ... -150; at -152 the
            // sum is -2, so the offset jumps to 100 and the text re-enters from the right.
            if (this.offset + this.textWidth < 0) {
                this.offset = this.maxWidth;
            }
        }
    }
}
