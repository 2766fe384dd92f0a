/*
 * Draws the labels on a dialog's OK and back buttons for an NPC talk screen and records on the
 * owner where slots 12 to 15 were drawn, so the owner can hit-test those regions later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemPainter extends EquipImageLoader {
    private final NpcTalkScreen owner;

    ItemPainter(NpcTalkScreen npcTalkScreen) {
        super();
        this.owner = npcTalkScreen;
    }

    /**
     * Only the three listed frame types are handled. Slots 12 and 13 only store coordinates. Slots
     * 14 and 15 also center a label 42 pixels right and 3 pixels down from the slot origin. Every
     * other slot draws nothing.
     */
    public final void drawSprite(Graphics graphics, byte b, int slot, int x, int y, boolean selected) {
        if (b == DialogWindow.FRAME_27 || b == DialogWindow.FRAME_25 || b == DialogWindow.FRAME_26) {
            // remember where each area and button was drawn
            if (slot == 12) {
                this.owner.areaX1 = x;
                this.owner.areaY1 = y;
            } else if (slot == 13) {
                this.owner.areaX2 = x;
                this.owner.areaY2 = y;
            }
            if (slot == 14) {
                this.owner.buttonX2 = x;
                this.owner.buttonY2 = y;
                UiScreen.drawText(graphics, this.owner.okLabel, x + 42, y + 3, 16554754, 0, UiScreen.ANCHOR_CENTER);
                return;
            }
            if (slot == 15) {
                this.owner.buttonX1 = x;
                this.owner.buttonY1 = y;
                UiScreen.drawText(graphics, this.owner.backLabel, x + 42, y + 3, 16554754, 0, UiScreen.ANCHOR_CENTER);
            }
        }
    }
}
