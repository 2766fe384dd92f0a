/*
 * Shows a pop-up list of options in a dimmed frame with a highlighted row, two buttons and a
 * blinking border, and reports choices to a ScreenLifecycle listener. update handles key
 * navigation and confirm or cancel, and handleTouch maps taps to rows using the same row pitch
 * that paint uses. A selected row that is too wide to fit is drawn through a ScrollingText.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{
    public byte         selectedIndex;
    public boolean            visible;
    private ScrollingText     textBox;
    private String[]   options;
    private ScreenLifecycle   listener;
    private int               left;
    private int               top;
    private int               width;
    private int               height;
    private int               animFrame;

    /**
     * Only platform 10 sets width, left and height. On other platforms they stay 0 and only top is
     * computed. The options array must be non-null, because options.length is read before the null
     * check.
     */
    public OptionMenu(int[] customBtns, String[] options, ScreenLifecycle listener)
    {
        visible   = false;
        animFrame = 0;

        this.options     = options;
        this.listener    = listener;

        switch(GameConfig.platform)
        {
            default:
                break;

            case 10:
                width  = 280;
                left   = GraphicUtil.marginX + 150;
                height = options.length * (GraphicUtil.fontHeight + 4) + 70;
                break;
        }

        // Centres the list vertically around half the view height, then moves it 15 px down.
        top = (MainGameCanvas.viewHeight / 2) -
                ((options.length * GraphicUtil.fontHeight / 2) - 15);

        String text = "";
        if((options != null) && (options.length > 0))
            text = options[0];

        // A single ScrollingText is reused for whichever row is selected; paint moves it and
        // replaces its text.
        textBox = new ScrollingText(text, left + 10, top,
                                    width - 10, 0xFFFFFF);
    }

    public final void paint(Graphics g)
    {
        if(options == null)
            return;

        int baseX = left - 5;
        int baseY = top - 30;
        int w = width + 10;
        int h = height;

        GraphicUtil.drawDimmedFrame(g, baseX, baseY, w, h);

        int offsetY = 0;
        for(int i = 0; i < options.length; i++)
        {
            String str;
            if(i == selectedIndex)
            {
                GraphicUtil.drawTitleBar(g, left - 2, top + offsetY,
                                         width - 5,
                                         GraphicUtil.fontHeight + 2);
                g.setColor(0x00FFFFFF);
                str = options[i];
                // Rows wider than the frame scroll; shorter ones are drawn directly.
                if(GraphicUtil.stringWidth(str) > width - 10)
                {
                    textBox.y = top + offsetY;
                    textBox.setText(str);
                    textBox.draw(g);
                }
                else
                {
                    g.drawString(str, left + 8, top + offsetY, 20);
                }
            }
            else
            {
                g.setColor(0x00FC9B02);
                str = options[i];
                g.drawString(str, left + 8, top + offsetY, 20);
            }
            // The row pitch is fontHeight + 4. handleTouch uses the same pitch, so the two must
            // change together.
            offsetY += (GraphicUtil.fontHeight + 4);
        }
        GraphicUtil.setColor(g, 0xFFFFFF);
        GraphicUtil.drawText(g, "选择寻路目标", MainGameCanvas.viewWidth / 2, top - 25, 0x11);

        // Platform 10 draws two 50×30 buttons 60 px above the frame bottom; other platforms draw a
        // plain corner box instead.
        if (GameConfig.platform == 10) {
            Menu2.drawItemBackground(g, left, (top+height-60), 50, 30, (byte)1);
            Menu2.drawItemBackground(g, (left+width-60), (top+height-60), 50, 30, (byte)1);
            GraphicUtil.drawOutlinedString(g, "寻路", left+28, (top+height-60), 0xFC9B02, 0, 0x11);
            GraphicUtil.drawOutlinedString(g, "返回", (left+width-32), (top+height-60), 0xFC9B02, 0, 0x11);
        } else {
            GraphicUtil.drawBoxWithCorners(g, null, null, null, left,
                        (top+height)-50,
                         width);
        }

        // blinking outer border
        baseX = left - 10;
        baseY = top - 35;
        w = width + 20;
        h = height + 10;

        // animFrame cycles 0–8, and the border is drawn only while it is 0–4, so it shows on 5 of
        // every 9 paints.
        animFrame++;

        if(animFrame > 8)
            animFrame = 0;

        if(animFrame > 4)
            return;

        g.setColor(0xF6FF00);
        g.fillRect(baseX - 3, baseY - 3, 3, h + 6);
        g.fillRect(baseX + w, baseY - 3, 3, h + 6);
        g.fillRect(baseX, baseY - 3, w, 3);
        g.fillRect(baseX, baseY + h, w, 3);
    }

    public final void update()
    {
        // Keys 4 or 9 send 24000 to the listener. Key 10 sends 24001 and hides the menu.
        if(KeyState.consumeKey(4, true) ||
           KeyState.consumeKey(9, true) )
        {
            if(listener != null)
                listener.onKey(24000);
        }
        else if(KeyState.consumeKey(10, true) )
        {
            if(listener != null)
                listener.onKey(24001);
            visible = false;
        }

        if (KeyState.consumeKey(0, true))
        {
            --selectedIndex;
        }
        else if (KeyState.consumeKey(1, true))
        {
            ++selectedIndex;
        }

        // Selection wraps at both ends. With 3 options, moving up from 0 gives -1, which becomes
        // 2, and moving down from 2 gives 3, which becomes 0.
        if(selectedIndex <= options.length - 1)
        {
            if(selectedIndex < 0)
                selectedIndex = (byte)(options.length - 1);
        }
        else
        {
            selectedIndex = 0;
        }
    }

    /**
     * Tapping the selected row sends 24000, and tapping another row only selects it. Both return
     * true.
     */
    public final boolean handleTouch(int x, int y)
    {
        int offsetY = 0;
        int i = 0;

        for(; i < options.length; i++, offsetY += (GraphicUtil.fontHeight + 4) )
        {
            if( (GraphicUtil.isPointInRect(x, y, left, top + offsetY, width,
                                              GraphicUtil.fontHeight + 2) ))
            {
                if(i == selectedIndex)
                {
                    if(listener != null)
                        listener.onKey(24000);
                }
                else
                {
                    selectedIndex = (byte)i;
                }
                return true;
            }
        }

        // After the loop, offsetY is the height of all rows, so this checks a 50×30 area just
        // below the last row at the left edge. A hit there sends 24000, but the method still
        // returns false.
        if( GraphicUtil.isPointInRect(x, y, left, top + offsetY, 50, 30))
            listener.onKey(24000);
        return false;
    }
}
