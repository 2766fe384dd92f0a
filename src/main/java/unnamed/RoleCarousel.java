package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Manages a carousel display of up to 4 {@link AvatarView}
 * character panels. Draws the carousel frame animation (login.mdl)
 * behind the panels and renders the selected slot as highlighted.
 * Supports left/right rotation to cycle through character slots.
 */
public final class RoleCarousel {

    /** Positions for each of the 4 panel slots (x, y). */
    private int[][] panelPositions;
    /** The avatar panel views for each slot. */
    private AvatarView[] panels;
    /** Whether each panel slot contains loaded character data. */
    private boolean[] panelFilled = new boolean[4];
    /** Layout variant (0 or 1); decides panel placement and
     *  which slot is highlighted. */
    public byte selectedSlot;
    /** Animation model used to draw the carousel frame and
     *  panel borders. */
    public AnimModel frameModel;
    /** Index of the animation drawn as the carousel frame. */
    public byte frameIndex = 0;

    /** X offset for the carousel frame animation. */
    private int originX;
    /** Y offset for the carousel frame animation. */
    private int originY;

    /**
     * Creates a new role carousel with the given panel
     * positions and carousel frame offset.
     *
     * @param panelPositions 4x2 array of panel (x, y) positions
     * @param originX        x offset of the carousel frame
     * @param originY        y offset of the carousel frame
     */
    public RoleCarousel(int[][] panelPositions,
            int originX, int originY) {
        // panelPositions must hold at least 4 rows of (x, y).
        this.originX = originX;
        this.originY = originY;
        this.panelPositions = panelPositions;
        panels = new AvatarView[4];
        for (int i = 0; i < panels.length; i++) {
            panels[i] = new AvatarView();
            panelFilled[i] = false;
        }
        frameModel = new AnimModel();
        frameModel.loadResource("/login.mdl");
    }

    /**
     * Populates the carousel panels from a Vector of
     * ClassInfo entries. For each entry, sets the avatar
     * model, initializes equipment, and marks the slot as
     * filled.
     *
     * @param characters vector of {@link ClassInfo} entries
     */
    public final void fillPanels(Vector characters) {
        // Every slot is marked empty first. Slots past the vector's size keep their old models but
        // are not drawn as filled. The vector may hold at most 4 entries, one per panel.
        int count = characters.size();
        for (int i = 0; i < 4; i++) {
            panelFilled[i] = false;
        }
        for (int i = 0; i < count; i++) {
            EquipB character;
            if ((character = (EquipB) characters
                    .elementAt(i)) != null) {
                AvatarView panel;
                (panel = panels[i]).setModel(
                        GameResources.getQiModel(
                                character.factionIndex));
                panel.ensureAnimState();
                panel.animState.owner = character;
                for (int equipSlot = 0;
                        equipSlot < character.equips.length;
                        equipSlot++) {
                    Item equipItem;
                    if ((equipItem = character.equips[
                            equipSlot]) == null) {
                        // An empty slot 1 falls back to the image loaded by loadTbImage for the
                        // character's type and faction.
                        if (equipSlot == 1) {
                            panel.animState.loadTbImage(
                                    character.type,
                                    character.factionIndex);
                        }
                    } else {
                        EquipImageLoader loader = panel.animState;
                        byte itemSlot = equipItem.slot;
                        if (character.equips[itemSlot] == null) {
                            if (itemSlot == 1) {
                                loader.loadTbImage(
                                        character.type,
                                        character.factionIndex);
                            }
                        } else {
                            loader.loadSprites(
                                    loader.getEquipPack(
                                            itemSlot,
                                            equipItem.attr,
                                            equipItem.equipSlot));
                        }
                    }
                }
                panelFilled[i] = true;
            }
        }
    }

    /**
     * Renders all 4 panels plus the carousel frame animation
     * at their respective positions. The highlighted slot
     * (determined by selectedSlot) is drawn with a border.
     *
     * @param g the graphics context
     */
    public final void drawPanels(Graphics g) {
        Animation frame = frameModel.animations[frameIndex];
        int textY = 94;
        // On platform 10 the frame's y is originY. Otherwise it is 94, plus 16 in layout 1.
        // Platform 20 then draws the frame 26 px lower still.
        if (GameConfig.platform == 10) {
            textY = originY;
        } else if (selectedSlot == 1) {
            textY += 16;
        }
        if (GameConfig.platform == 20) {
            frame.draw(g, originX, textY + 26, 0, false);
        } else {
            frame.draw(g, originX, textY, 0, false);
        }
        frame.advance();
        g.setColor(0);

        // In layout 0, x comes from a running counter instead of panelPositions: 44, 84, 124 and
        // 164, with slot 3 moved to 180. y is lifted by 3.
        int panelX = 4;
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                int drawX = panelPositions[i][0];
                int drawY = panelPositions[i][1];
                panelX += 40;
                if (selectedSlot == 0) {
                    // Horizontal layout: offset by panel index
                    drawX = panelX;
                    drawY -= 3;
                    if (i == 3) {
                        drawX += 16;
                    }
                }
                if (panelFilled[i]) {
                    // The highlighted slot is index 0 in layout 1 and index 2 in layout 0. Only
                    // that avatar animates; the others are reset to frame 0 every draw.
                    if (selectedSlot == 1 && i == 0
                            || selectedSlot == 0 && i == 2) {
                        // Highlighted panel: animate avatar,
                        // use panel frame (index 2)
                        panels[i].update();
                        frameModel.animations[2].draw(
                                g, drawX, drawY, 0, false);
                    } else {
                        // Normal panel: use panel frame (index 3)
                        panels[i].frameIndex = 0;
                        frameModel.animations[3].draw(
                                g, drawX, drawY, 0, false);
                    }
                    panels[i].paint(g, drawX, drawY, false);
                } else {
                    // Empty slot: use panel frame (index 3)
                    frameModel.animations[3].draw(
                            g, drawX, drawY, 0, false);
                }
                if (selectedSlot == 1 && i == 0
                        || selectedSlot == 0 && i == 2) {
                    // Draw selection border (index 4) on top,
                    // then advance it for next frame
                    frameModel.animations[4].draw(
                            g, drawX, drawY, 0, false);
                    frameModel.animations[4].advance();
                }
            }
        }
    }

    /**
     * Rotates the carousel one step to the right.
     * Shifts panels so the last slot wraps to the front.
     */
    public final void rotateRight() {
        // Panels and their filled flags move together, so each flag stays with its avatar.
        AvatarView lastPanel = panels[3];
        boolean lastFilled = panelFilled[3];
        for (int i = 3; i > 0; i--) {
            panels[i] = panels[i - 1];
            panelFilled[i] = panelFilled[i - 1];
        }
        panels[0] = lastPanel;
        panelFilled[0] = lastFilled;
    }

    /**
     * Rotates the carousel one step to the left. Shifts panels
     * so the first slot wraps to the back.
     */
    public final void next() {
        AvatarView firstPanel = panels[0];
        boolean firstFilled = panelFilled[0];
        for (int i = 0; i <= 2; i++) {
            panels[i] = panels[i + 1];
            panelFilled[i] = panelFilled[i + 1];
        }
        panels[3] = firstPanel;
        panelFilled[3] = firstFilled;
    }
}
