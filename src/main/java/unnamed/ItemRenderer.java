/*
 * Draws item sprites, but when the id is the caster's equipped item it paints the caster's own
 * sprite, offset 4 down and 4 sideways by the flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemRenderer extends EquipImageLoader {

	/** 游戏逻辑实例. */
	private final Caster	parent;

	public ItemRenderer( Caster parent ) {
		this.parent = parent;
	}

	public final void drawSprite( Graphics g, byte spriteType, int itemId, int x, int z,
			boolean flag ) {
		if( this.parent.equipment.equipped.itemId == itemId ) {
			this.parent.sprite.paint( g, x + (flag ? -4 : 4), z + 4, flag );
		} else {
			super.drawSprite( g, spriteType, itemId, x, z, flag );
		}
	}
}
