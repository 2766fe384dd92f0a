/*
 * Animates one avatar in a state machine and draws it with its name tags, attached child and
 * parent views, and rising number popups. update advances frames by tick count and, when an
 * animation ends, either holds the last frame, marks the view for removal, or switches to the
 * queued nextState. States 0–8 and 15 upward keep a direction in state % 3, and states 9–14 hold
 * two states per direction, so the direction helpers translate between these layouts. paint
 * temporarily installs this view's EquipImageLoader as the shared Sprite.renderer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AvatarView
{
    /**
     * Per-avatar renderer state that paint installs into Sprite.renderer. It is created lazily, so
     * ensureAnimState must run before paint for the view to draw with its own state.
     */
    public EquipImageLoader   animState;
    public AvatarView         parent;
    /**
     * Label objects stacked above the avatar by drawNameTags; created on first addNameTag.
     */
    public Vector             nameTags;
    /**
     * Views drawn and updated together with this one; update removes any whose nextState has
     * become -11.
     */
    public Vector             children;
    /**
     * Label2 popups, created on first addFloatText. Their fields are reused: alignment counts
     * ticks, width and height are offsets from the anchor, marginX and marginY are per-tick drift,
     * level selects the glyph set, and visible is the glyph advance.
     */
    private Vector            floatTexts;
    public AnimModel          animData;
    public Animation          currentFrame;

    private Animation[]       equippedAnims;

    public int             state;
    /**
     * State to switch to when the current animation ends. -1 means none, -10 means to become -11
     * at the end, and -11 asks the owner to drop this view.
     */
    public int             nextState;
    public int             frameIndex;
    /**
     * Ticks spent on the current frame, compared with that frame's scale.
     */
    private int                frameTick;

    /**
     * When set, the last frame is held once the animation ends. startDeath uses this.
     */
    public boolean             looping;
    /**
     * Drawn this many pixels below the given y; effects use -10 to sit a little higher.
     */
    public int             offsetY;

    /**
     * These are plain static bytes, not constants, so they can be reassigned at runtime.
     */
    public static byte  STATE_IDLE   = 2;
    public static byte  STATE_WALK   = 4;
    public static byte  STATE_ATTACK = 6;
    public static byte  STATE_DEAD   = 7;

    public AvatarView()
    {
        frameIndex = 0;
        nextState  = -1;
        children = new Vector(1);
        looping = false;
    }

    public final void ensureAnimState()
    {
        if(animState != null)
            return;

        animState = new EquipImageLoader();
        animState.reset();
    }

    /**
     * A null model is ignored. A model with no animations is stored, but currentFrame is left
     * unchanged.
     */
    public final void setModel(AnimModel animData)
    {
        if(animData == null)
            return;

        this.animData  = animData;
        equippedAnims = this.animData.animations;
        if(equippedAnims == null)
            return;

        currentFrame = this.animData.animations[0];
    }

    public final void paint(Graphics g, int x, int y, boolean xFlipped)
    {
        paint(g, x, y, xFlipped, true);
    }

    /**
     * Ages each popup by one tick. During its first three ticks a popup drifts by its margins, for
     * example height goes -30 → -32 → -34 → -36 and width goes 20 → 26. The popup is removed once
     * its counter reaches lineHeight, and i and size step back so the next element is not skipped.
     */
    public final void updateFloatTexts()
    {
        if(floatTexts == null)
            return;

        Label2 text;
        int size = floatTexts.size();
        for(int i = 0; i < size; i++)
        {
            text = (Label2)floatTexts.elementAt(i);
            ++text.alignment;

            if(text.alignment < 4) {
                text.height -= text.marginY;
                text.width += text.marginX;
            }

            if(text.alignment < text.lineHeight)
                continue;
            floatTexts.removeElementAt(i);
            i--;
            size--;
        }
    }


    public final void paint(Graphics g, int x, int y, boolean xFlipped, boolean withNameTags)
    {
        EquipImageLoader loader = Sprite.renderer;
        // Points the shared renderer at this avatar's state for the whole draw. Children and
        // parent swap it the same way, and the end of this method restores it.
        Sprite.renderer = animState;

        if(currentFrame != null)
        {
            Animation animation = currentFrame;
            int i = frameIndex;

            if(i >= animation.frames.length)
            {
                // An out-of-range frame index draws this fixed marker string instead of a sprite.
                g.drawString("AIOFBE", x, y, 0);
            }
            else
            {
                animation.frames[i].draw(g, x, y + offsetY, 0, xFlipped);

                // take the box width from the sprite while it is still unset
                if((animation.alphaMin < 0) &&
                   (animation.frames[i].sprite.width > animation.alphaMin))
                    animation.alphaMin = (byte)(animation.frames[i].sprite.width & 127);
            }
        }

        if(withNameTags)
            drawNameTags(g, x, y);

        int childCount = children.size();
        for(int i = 0; i < childCount; i++)
            ((AvatarView)children.elementAt(i)).paint(g, x, y, xFlipped);

        if(parent != null)
        {
            parent.paint(g, x, y, xFlipped);
        }

        if(floatTexts != null)
        {
            int textCount = floatTexts.size();
            for(int i1 = 0; i1 < textCount; i1++)
            {
                Label2 l2 = (Label2)floatTexts.elementAt(i1);
                // Not flipped places the popup to the left of the anchor; flipped mirrors it to
                // the right.
                int tx;
                if(xFlipped)
                    tx = x + l2.width;
                else
                    tx = x - l2.width;

                int ty = y + l2.height;

                byte c1 = l2.alignment;
                int i2 = -1;
                int i3 = -1;

                // Levels 0–4 each pick a sign glyph (i3), a digit glyph base (i2) and a per-glyph
                // advance. Level 5 draws the text as a plain red outlined string and skips glyph
                // drawing.
                switch(l2.level)
                {
                    case 0:
                        i2 = 0;
                        i3 = 10;
                        l2.visible = 11;
                        break;

                    case 1:
                        i2 = 34;
                        i3 = 44;
                        l2.visible = 16;
                        break;

                    case 2:
                        i2 = 11;
                        i3 = 21;
                        l2.visible = 10;
                        break;

                    case 3:
                        i2 = 45;
                        i3 = 55;
                        l2.visible = 16;
                        break;

                    case 4:
                        i2 = 22;
                        i3 = 32;
                        l2.visible = 10;
                        break;

                    case 5:
                        GraphicUtil.drawOutlinedString(g, l2.text, tx, ty, 16711680, 0, 17);
                        continue;

                    default:
                        break;
                }

                // Adds a '+' to unsigned text and stores the result, so each popup gets the prefix
                // only once.
                if(l2.text.charAt(0) != '-' && l2.text.charAt(0) != '+')
                {
                    StringBuffer buff = new StringBuffer();
                    buff.append('+');
                    buff.append(l2.text);
                    l2.text = buff.toString();
                }
                char ac[] = l2.text.toCharArray();
                int i4 = 0;
                if(i3 == 32)
                    ty += 20;
                // When not flipped, the text is shifted left by 8 px per character so it ends at
                // the anchor.
                if(!xFlipped)
                    tx -= ac.length << 3;
                for(int j = 0; j < ac.length; j++)
                {
                    // Digit index of the character; '5' gives 5.
                    int k = ac[j] - 48;
                    if(j == 0)
                    {
                        int offset = 0; // determines what character margin to apply
                        if(i3 == 10 || i3 == 33 || i3 == 44)
                            offset = 5;
                        Label2.drawLabel(g, i3, 0, tx + i4, ty + offset);
                    }
                    else if(c1 << 2 > j + 1)
                    {
                        int k1;
                        if((k1 = j - c1) < -3)
                            k1 = 1;

                        Label2.drawLabel(g, i2, k, tx + i4, ty + k1 * j);
                    }
                    i4 += l2.visible;
                }

            }

        }

        // Restores the renderer that was active before this call, so nested and sibling views do
        // not leak their state.
        Sprite.renderer = loader;
    }

    /**
     * Draws the red pick box from the current animation's cached size: alphaMin is used as the
     * width and alphaMax as the height, each widened or narrowed by twice the padding.
     * currentFrame must be set.
     */
    public final void drawCursor(Graphics graphics, int x, int y)
    {
        graphics.setColor(0xff0000);
        byte boxWidth = (byte)(currentFrame.alphaMin + (SpriteManager.pickPadding << 1));
        byte boxHeight = (byte)(currentFrame.alphaMax - (SpriteManager.pickPadding << 1));
        graphics.drawRect(x - (boxWidth / 2), y + boxHeight + SpriteManager.pickPadding, boxWidth, -boxHeight);
    }

    public final void drawNameTags(Graphics g, int x, int y)
    {
        if((nameTags == null) || (nameTags.size() == 0))
            return;

        // The base line is the animation's height below y, or 10 px above y when there is no
        // animation.
        if(currentFrame != null)
            y += currentFrame.alphaMax;
        else
            y -= 10;

        int size = nameTags.size();
        // Tags are stacked so the last one sits on the base line. With 3 tags and a 12 px font,
        // the first is drawn 24 px above it.
        int i = y - (size - 1) * GraphicUtil.fontHeight;

        int j = x - 5;

        for(int k = 0; k < size; k++)
        {
            Label l1 = (Label)nameTags.elementAt(k);
            l1.draw(g, j, i);
            i += GraphicUtil.fontHeight;
        }
    }

    public final void update()
    {
        if(children != null)
        {
            int l    = children.size();
            int k1   = 0;

            // Children are updated first, and a child that marked itself -11 during this update is
            // removed at once. The index and count step back to stay in line.
            for(AvatarView v; k1 < l; k1++)
            {
                v = (AvatarView)children.elementAt(k1);
                v.update();

                if(v.nextState == -11)
                {
                    children.removeElementAt(k1);
                    k1--;
                    l--;
                }
            }
        }

        if(parent != null)
        {
            parent.update();

            // The parent view is dropped after its update once the canvas timer limit goes
            // negative.
            if((MainGameCanvas.timerLimit < 0) &&
               (parent != null))
                parent = null;
        }

        if((currentFrame == null) || (currentFrame.frames == null) ||
           (currentFrame.frames.length == 0))
            return;

        // A stale index from a state change or stopAnim is reset without advancing this tick.
        if( frameIndex >= currentFrame.frames.length)
        {
            frameIndex = 0;
            return;
        }

        ++frameTick;

        if(frameTick >= currentFrame.frames[frameIndex].scale)
        {
            ++frameIndex;
            frameTick = 0;

            if( frameIndex >= currentFrame.frames.length)
            {
                // At the end of the animation: looping holds the last frame; -10 is turned into
                // -11 and the animation restarts at frame 0; a queued state is applied, which
                // resets the frame; with none queued the animation wraps to 0.
                if(looping)
                {
                    --frameIndex;
                    return;
                }

                if(nextState != -11)
                {
                    if(nextState == -10)
                        nextState = -11;
                    else if(nextState != -1)
                    {
                        state = nextState;
                        nextState = -1;
                        applyFrame();
                        return;
                    }
                }
                frameIndex = 0;
            }
        }
    }

    /**
     * Setting the same state again does not restart the animation.
     */
    public final void setState(int i)
    {
        if(i == state)
            return;
        state = i;
        applyFrame();
    }

    public final void applyFrame()
    {
        if(equippedAnims == null)
            return;

        // An out-of-range state is reset to 0, but currentFrame keeps showing the previous
        // animation.
        if((state >= equippedAnims.length) || (state < 0))
        {
            state = 0;
            return;
        }

        currentFrame = equippedAnims[state];
        frameIndex = 0;
        frameTick = 0;
        looping = false;
    }

    private void addFloatText(Label2 label)
    {
        if(floatTexts == null)
            floatTexts = new Vector();
        floatTexts.addElement(label);
    }

    public final Label2 addFloatTextWithKind(String text, byte kind)
    {
        Label2 label = new Label2();
        label.text   = text;
        label.level  = kind;

        label.height = -30;
        label.width  = 20;
        label.marginX = 2;
        label.marginY = 2;

        addFloatText(label);
        return label;
    }

    public final Label2 showMessage(String message)
    {
        Label2 label2 = new Label2();
        label2.text = message;
        label2.level = 5;
        label2.height = -30;
        label2.width = 20;
        label2.marginX = 2;
        label2.marginY = 2;
        addFloatText(label2);
        return label2;
    }

    public final void addNameTag(Label label)
    {
        label.measure();

        if(nameTags == null)
            nameTags = new Vector(1);
        nameTags.addElement(label);
    }

    public final void clearNameTags()
    {
        if(nameTags == null)
            return;
        nameTags.removeAllElements();
    }

    /**
     * Keeps the direction and uses state 15 upward when a weapon is equipped. For example, facing
     * up gives 2 + 15 = 17.
     */
    public final void setStateForPlayer(Player mainChar)
    {
        int state = frameOffset();
        if(GameItemManager.hasWeaponEquipped(mainChar))
            state += 15;
        setState(state);
    }

    /**
     * Plays the attack state 10 + 2·dir and queues the plain direction state (0–2) to follow once
     * the attack animation ends.
     */
    public final void startAttack()
    {
        byte l = frameOffset();
        nextState = frameOffset();
        setState(9 + (l << 1) + 1);
    }

    /**
     * Plays state 9 + 2·dir and holds its last frame because looping is set.
     */
    public final void startDeath()
    {
        setState(9 + (frameOffset() << 1));
        looping = true;
    }

    /**
     * Turns to face dir (0 down, 1 sideways, 2 up) and keeps the current action, the reverse of
     * frameOffset. Example: state 4 (walking sideways) with dir 2 gives state 5.
     */
    public final void setDirection(byte dir)
    {
        if(state > 8 && state < 15)
            setState(9 + (dir << 1) + ((state - 9) & 1));
        else
            setState(state - frameOffset() + dir);
    }

    /**
     * Ends the current animation: the next update applies the queued state as if it had played to
     * its end.
     */
    public final void stopAnim()
    {
        if((currentFrame == null) || (currentFrame.frames == null) ||
           (currentFrame.frames.length == 0))
            return;
        frameIndex = currentFrame.frames.length - 1;
        // Setting frameTick to the frame's scale lets update's increment reach the threshold on
        // its next call.
        frameTick = currentFrame.frames[frameIndex].scale;
    }

    /**
     * Reads the direction: (state - 9) / 2 for the paired states 9–14, otherwise state % 3. For
     * example, state 12 gives 1 and state 17 gives 2.
     */
    public final byte frameOffset()
    {
        byte l;
        if(state > 8 && state < 15)
            l = (byte)((state - 9) / 2);
        else
            l = (byte)(state % 3);
        return l;
    }
}
