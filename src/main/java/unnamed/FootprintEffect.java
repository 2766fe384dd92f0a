/*
 * Short-lived footprint sprite: the constructor picks a dust, water or sand animation by the
 * static footprintType, loading each model once and sharing it across instances. draw then plays
 * its frames once and afterwards removes the effect from SpriteManager.sprites under the key kept
 * in lifeTicks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FootprintEffect extends Drawable {
	public int lifeTicks;

	private Animation sprite;
	private byte frameCounter;

	public static byte footprintType = 0;

	private static AnimModel waterModel, dustModel, sandModel;


	public FootprintEffect() {
		if ( this.sprite == null ) {
			// footprintType must be set before construction; values 1, 2 and 3 pick dust, water
			// and sand.
			switch ( footprintType ) {
			case 1:
				if ( dustModel == null ) {
					dustModel = GameResources.loadModel( "/footPrintDust.mdl" );
				}
				this.sprite = dustModel.animations[ 0 ];
				break;

			case 2:
				if ( waterModel == null ) {
					waterModel = GameResources.loadModel( "/footPrintWater.mdl" );
				}
				this.sprite = waterModel.animations[ 0 ];
				break;

			case 3:
				if ( sandModel == null ) {
					sandModel = GameResources.loadModel( "/footPSand.mdl" );
				}
				this.sprite = sandModel.animations[ 0 ];
				break;
			}
		}

		// lifeTicks takes NONE's current value as the removal key, then NONE is decremented; if it
		// is still non-negative it is forced to -1, so NONE is negative after every construction.
		this.lifeTicks = NONE--;
		if ( NONE >= 0 ) {
			NONE = -1;
		}

		this.layer = 10;
	}

	public final void draw( Graphics g, int x, int y ) {
		if ( this.frameCounter == -1 ) {
			SpriteManager.sprites.remove( new Integer( this.lifeTicks ) );
			return;
		}

		// frameCounter runs 0 to 7 and is halved, so frames 0 to 3 each show for two draw calls;
		// on reaching 8 it becomes -1 and the next draw removes the effect.
		this.sprite.frameIndex = this.frameCounter / 2;
		this.sprite.draw( g, x + this.posX, y + this.posY + 10, 0, false );

		this.frameCounter++;
		if ( this.frameCounter == 8 ) {
			this.frameCounter = -1;
		}
	}

}
