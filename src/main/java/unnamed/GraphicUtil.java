/*
 * Static UI drawing helpers: outlined and word-wrapped text, two-digit numbers from digit sprites,
 * tiled colour fills, and framed boxes whose four corners come from one image mirrored and
 * rotated. Layout sizes are fixed once in the static initializer from the view size and platform.
 * The touch tests write into KeyState.pressMask, so screen buttons read like key presses. Many
 * helpers reset the clip to the full screen or view afterwards, so a caller's clip does not
 * survive them. Platform 10 takes frame art from uiModel; drawYellowFrame needs loadCornerImages
 * to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicUtil {
	public static Font font = Font.getFont( 0, 0, Font.SIZE_SMALL );
	public static int fontHeight = font.getHeight();
	/**
	 * Width of one wide ideographic character in the small font.
	 */
	public static int cjkCharWidth = font.charWidth( '\u5fae' );
	/**
	 * marginX is the horizontal margin on each side and marginY is the top offset;
	 * platform 10 widens both in the static block.
	 */
	public static short marginX = 25, marginY = 50;

	/**
	 * Screen width minus the margin on both sides, e.g. a 240-wide view with marginX 25 gives 240
	 * - 50 = 190.
	 */
	public static final int contentWidth;
	/**
	 * Subtracts a fixed 50, not marginY.
	 */
	public static final int contentHeight;

	
	static {
    	// The margins are changed before contentWidth is computed, so on platform 10 it subtracts
    	// 60 rather than 50.
    	if ( GameConfig.platform == 10 ) {
    		marginX = 30;
    		marginY = 70;
    	}
    	contentWidth = MainGameCanvas.viewWidth - ( marginX << 1 );
    	contentHeight = MainGameCanvas.viewHeight - 50;
    }
	
	/**
	 * Hit area spans x 40 to 158 and y 320 to 359; a hit ORs bits 18 and 19, the two-bit slot
	 * KeyState uses for index 9, which keyToIndex gives for key 6.
	 */
	public static boolean isLeftButtonHit( int x, int y ) {
		if ( isPointInRect( x, y, 40, 320, 119, 40 ) ) {
			KeyState.pressMask |= 0xc0000L;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hit area spans x 480 to 609 and y 320 to 359; a hit ORs bits 20 and 21, the slot for index
	 * 10 (key 7).
	 */
	public static boolean isRightButtonHit( int x, int y ) {
		if ( isPointInRect( x, y, 480, 320, 130, 40 ) ) {
			KeyState.pressMask |= 0x300000L;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Half-open test: the left and top edges count, the right and bottom do not, so refX 40 with w
	 * 119 accepts x 40 to 158.
	 */
	public static boolean isPointInRect( int x, int y, int refX, int refY, int w, int h ) {
		if ( (x >= refX) && (y >= refY) && (x < refX + w) && (y < refY + h) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares against the approximate distance, so points right at dst may fall either side of
	 * the true circle.
	 */
	public static boolean isWithinDistance( int x1, int y1, int x2, int y2, int dst ) {
		if ( approxDistance( x1, y1, x2, y2 ) <= dst ) {
			return true;
		} else {
			return false;
		}
	}

	// fixed-point approximation of the Euclidean distance using shifts only
	public static int approxDistance( int x1, int y1, int x2, int y2 ) {
		int dx = Math.abs( x1 - x2 ), dy = Math.abs( y1 - y2 );
		int t;

		// Swap so dx holds the larger delta, as the formula weights the two axes differently.
		if ( dx < dy ) {
			t = dx;
			dx = dy;
			dy = t;
		}

		// Works out to (240*max + 118*min) / 256, about 0.94*max + 0.46*min; for deltas 3 and 4:
		// (960 + 354) >> 8 = 5.
		return ((dx << 8) - (dx << 4) + (dy << 7) - (dy << 3) - (dy << 1)) >> 8;
	}

	/**
	 * True when the rectangle overlaps the area from (0,0) to (clipW,clipH); touching edges don't
	 * count, so rectX equal to clipW gives false.
	 */
	public static boolean intersectsClip( int x, int y, int clipW, int clipH, int rectX, int rectY, int rectW, int rectH ) {
		if ( (rectX < clipW + 0) && (rectY < clipH + 0) && (rectX + rectW > 0) && (rectY + rectH > 0) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Eight copies in outlineCol at offsets 0 to 2 around the text, then the text in col at (1,1),
	 * so the visible text sits one pixel right and down from x,y; col stays as the current colour.
	 */
	public static void drawOutlinedString( Graphics g, String str, int x, int y, int col, int outlineCol, int anchor ) {
		g.setColor( outlineCol );
	
		g.drawString( str, x + 2, y, anchor );
		g.drawString( str, x, y + 2, anchor );
		g.drawString( str, x, y, anchor );
		g.drawString( str, x + 2, y + 2, anchor );
	
		g.drawString( str, x + 1, y, anchor );
		g.drawString( str, x + 1, y + 2, anchor );
		g.drawString( str, x, y + 1, anchor );
		g.drawString( str, x + 2, y + 1, anchor );
	
		g.setColor( col );
		g.drawString( str, x + 1, y + 1, anchor );
	}

	/**
	 * Same outline pattern through drawWrappedText with a 500-pixel wrap width, a black outline
	 * and orange text.
	 */
	public static void drawShadowedText( Graphics g, String s, int x, int y, int width, int height, int horAlign, int verAlign ) {
		g.setColor( 0x000000 );

		GraphicUtil.drawWrappedText( g, s, x + 2, y + 0, horAlign, 500 );
		GraphicUtil.drawWrappedText( g, s, x + 0, y + 2, horAlign, 500 );
		GraphicUtil.drawWrappedText( g, s, x + 0, y + 0, horAlign, 500 );
		GraphicUtil.drawWrappedText( g, s, x + 2, y + 2, horAlign, 500 );

		GraphicUtil.drawWrappedText( g, s, x + 1, y + 0, horAlign, 500 );
		GraphicUtil.drawWrappedText( g, s, x + 1, y + 2, horAlign, 500 );
		GraphicUtil.drawWrappedText( g, s, x + 0, y + 1, horAlign, 500 );
		GraphicUtil.drawWrappedText( g, s, x + 2, y + 1, horAlign, 500 );

		g.setColor( 0xFC9B02 );

		GraphicUtil.drawWrappedText( g, s, x + 1, y + 1, horAlign, 500 );

	}

	public static void drawText( Graphics g, String s, int x, int y, int anchor ) {
		g.drawString( s, x, y, anchor );
	}

	public static void setColor( Graphics g, int col ) {
		g.setColor( col );
	}

	/**
	 * Draws text line by line and returns the height used; a null g measures without drawing.
	 */
	public static int drawWrappedText( Graphics g, String text, int x, int y, int anchor, int wrapWidth ) {
		int canvasLoc = 0;
		int charSize = 1;
		int topOffset = 0;
		int totalTextLen = text.length();
		int belowOffsetY = y;
		int i;
		while ( canvasLoc < totalTextLen ) {
			i = font.charWidth( text.charAt( canvasLoc ) );
			// Each line starts with one character and grows while the running width is below
			// wrapWidth and text remains.
			while ( i < wrapWidth && (canvasLoc + charSize != totalTextLen) ) {
				char aC = text.charAt( canvasLoc + charSize );
				// The newline ends the line before itself, so it becomes the first character of
				// the next line.
				if ( aC == '\n' ) {
					break;
				}
				i = i + font.charWidth( aC );
				// The character that reaches wrapWidth is still kept, so a line can run one
				// character past the width.
				if ( i >= wrapWidth ) {
					charSize++;
					break;
				}
				charSize++;
			}
			if ( g != null ) {
				g.drawSubstring( text, canvasLoc, charSize, x, y, anchor );
			}
			canvasLoc = canvasLoc + charSize;
			charSize = 1;
			y = y + fontHeight;
			topOffset = 1;
		}
		// Any non-empty text gets one extra fontHeight, so two lines at fontHeight 12 return 36;
		// empty text returns 0.
		if ( topOffset != 0 ) {
			y += fontHeight;
		}
		return y - belowOffsetY;
	}

	public static int stringWidth( String text ) {
		return font.stringWidth( text );
	}

	/**
	 * Fills with an 18x18 tile of col: whole rows of 18 first, then a clipped row for the rest,
	 * e.g. h 40 gives two rows and a 4-pixel strip; width remainders are handled by
	 * tileImageHorizontal.
	 */
	public static void fillTiledColor( Graphics g, int x, int y, int w, int h, int col ) {
		Image tile = GraphicUtil.getSolidTile( col, 18, 18 );
		int ypos = y;
		int rows = h / 18;
		for ( int i = 0; i < rows; i++ ){
			GraphicUtil.tileImageHorizontal( g, tile, x, ypos, w, 0 );
			ypos = ypos + 18;
		}
		int remainder;
		if ( (remainder = h % 18) > 0 ) {
			g.setClip( x, ypos, w, remainder );
			GraphicUtil.tileImageHorizontal( g, tile, x, ypos, w, 0 );
		}
		// The clip is always reset to the full screen, even when no remainder strip was drawn.
		g.setClip( 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight );
	}

	public static void fillColorRectOutline( Graphics g, int x, int y, int w, int h, int col, int outlineCol ) {
		GraphicUtil.fillTiledColor( g, x, y, w, h, col );

		g.setColor( outlineCol );
		// w+1 and h+1 put the outline one pixel outside the fill on every side.
		g.drawRect( x - 1, y - 1, w + 1, h + 1 );
	}

	/**
	 * Tiles are cached in GameResources.spriteCache keyed by the colour as an Integer, so each
	 * colour is built once.
	 */
	public static Image getSolidTile( int col, int w, int h ) {
		Integer colI = new Integer( col );
		Image result;

		if ( (result = (Image) GameResources.spriteCache.get( colI )) == null ) {
			int[] rgb;

			rgb = new int[ 324 ];

			for ( int i = 0; i < rgb.length; i++ )
				rgb[i] = col;

			// Built as 18x18 (324 pixels) with alpha processing on, so col's top byte sets
			// transparency, e.g. 0xb0000000 gives translucent black.
			result = Image.createRGBImage( rgb, 18, 18, true );

			GameResources.spriteCache.put( colI, result );
		}

		return result;
	}

	/**
	 * Values above 99 are clamped. One digit is centred on x; with two, the tens digit ends at x
	 * and the units digit starts at x, e.g. 42 puts "4" left of x and "2" right of it.
	 */
	public static void drawNumber( Graphics g, int x, int y, int num ) {
		g.setClip( 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight );
		if ( num > 99 ) {
			num = 99;
		}
		int tens = num / 10;
		int units = num % 10;
		
		int anchor = Graphics.BOTTOM | Graphics.HCENTER;
		if ( tens > 0 ) {
			anchor = Graphics.BOTTOM | Graphics.LEFT; 
		}
		g.drawImage( GameResources.sprites[ GameResources.SLOT_DIGIT_A ].getFrame( units ), x, y, anchor );
		if ( tens > 0 ) {
			g.drawImage( GameResources.sprites[ GameResources.SLOT_DIGIT_A ].getFrame( tens ), x, y, Graphics.BOTTOM | Graphics.RIGHT );
		}
	}

	/**
	 * Draws left to right from x and returns the x after the last glyph so calls can be chained;
	 * returns x unchanged if the units frame is missing.
	 */
	public static int drawNumberWithFont( Graphics g, SpriteSheet fontSp, int x, int y, int num ) {
		g.setClip( 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight );
		if ( num > 99 ) {
			num = 99;
		}
		int tens = num / 10;
		int units = num % 10;
		int anchor = Graphics.TOP | Graphics.LEFT;
		Image numImg;
		if ( (numImg = fontSp.getFrame( units )) == null ) {
			return x;
		}

		if ( tens > 0 ) {
			Image tensImg = fontSp.getFrame( tens );
			g.drawImage( tensImg, x, y, anchor );
			x += tensImg.getWidth();
		}

		g.drawImage( numImg, x, y, anchor );
		x += numImg.getWidth();

		return x;
	}

	/**
	 * Uses the SLOT_DIGIT_B digits and leaves the clip alone; the tens digit starts at x - (width
	 * - 1), so its last column lands on x, where the units digit begins.
	 */
	public static void drawNumberRightAligned( Graphics g, int x, int y, int num ) {
		if ( num > 99 ) {
			num = 99;
		}
		int tens = num / 10;
		int units = num % 10;
		int anchor = Graphics.BOTTOM | Graphics.HCENTER;
		if ( tens > 0 ) {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
		}
		g.drawImage( GameResources.sprites[GameResources.SLOT_DIGIT_B].getFrame( units ), x, y, anchor );
		if ( tens > 0 ) {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
			Image tensImg = GameResources.sprites[GameResources.SLOT_DIGIT_B].getFrame( tens );
			g.drawImage( tensImg, x - (tensImg.getWidth() - 1), y, anchor );
		}
	}

	/**
	 * Draws height / h whole copies, then a final region height % h tall; modifier 0 uses plain
	 * drawImage, otherwise the Sprite transform.
	 */
	public static void tileImageVertical( Graphics g, Image img, int x, int y, int height, int modifier ) {
		int w = img.getWidth();
		int h = img.getHeight();

		for ( int i = 0; i < height / h; i++ ) {
			if ( modifier == 0 ) {
				g.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
			} else {
				g.drawRegion( img, 0, 0, w, h, modifier, x, y, Graphics.TOP | Graphics.LEFT );
			}

			y += h;
		}

		g.drawRegion( img, 0, 0, w, height % h, modifier, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Width 50 with an 18-wide image gives two whole copies and a 14-pixel slice; the slice is
	 * skipped when the width divides exactly.
	 */
	public static void tileImageHorizontal( Graphics g, Image img, int x, int y, int width, int modifier ) {
		int w = img.getWidth();
		int h = img.getHeight();

		for ( int i = 0; i < width / w; i++ ) {
			if ( modifier == 0 ) {
				g.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
			} else {
				g.drawRegion( img, 0, 0, w, h, modifier, x, y, Graphics.TOP | Graphics.LEFT );
			}
			x += w;
		}
		
		int remainder;
		if ( (remainder = width % w) != 0 ) {
			g.drawRegion( img, 0, 0, remainder, h, modifier, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * img is the top-left corner; the other three are its vertical flip, horizontal flip and 180°
	 * turn, anchored so each sits inside the window rectangle.
	 */
	public static void drawFrameCorners( Graphics g, Image img, int windowX, int windowY, int windowW, int windowH ) {
		int imgW = img.getWidth();
		int imgH = img.getHeight();

		g.drawImage( img, windowX, windowY, Graphics.TOP | Graphics.LEFT );
		g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, windowX, windowY + windowH, Graphics.BOTTOM | Graphics.LEFT );
		g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, windowX + windowW, windowY, Graphics.TOP | Graphics.RIGHT );
		g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, windowX + windowW, windowY + windowH, Graphics.BOTTOM | Graphics.RIGHT );
	}

	public static void drawImageWithRightCorner( Graphics g, Image img, int windowX, int windowY, int windowW ) {
		int imgW = img.getWidth();
		int imgH = img.getHeight();

		g.drawImage( img, windowX, windowY, Graphics.TOP | Graphics.LEFT );
		g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, windowX + windowW, windowY, Graphics.TOP | Graphics.RIGHT );
	}

	private static Image cornerImageA, cornerImageB;

	/**
	 * Takes frames 3 and 4 of the corner sheet; if the sheet is not loaded the earlier images stay
	 * as they are.
	 */
	public static void loadCornerImages() {
		SpriteSheet spr;
		if ( (spr = GameResources.getSprite( GameResources.SLOT_CORNER )) == null ) {
			return;
		}
		cornerImageA = spr.getFrame( 3 );
		cornerImageB = spr.getFrame( 4 );
	}

	/**
	 * On platform 10, frame 47 is tiled from x+8 up to x+w-6 inside a 32-pixel-high clip, then
	 * frame 46 caps the left end and a mirrored 13x30 region of it the right; the clip ends reset
	 * to the view. Other platforms draw the yellow frame.
	 */
	public static void drawTitleBar( Graphics g, int x, int y, int w, int h ) {
		if ( GameConfig.platform == 10 ) {
			g.setClip( x, y, w, h );
			Image img = GameResources.uiModel.images[ 1 ].getFrame( 47 );
			g.setClip( x, y, w, 0 + 26 + 6 );
			if ( img != null ) {
				int imgW = img.getWidth();
				int left = x + 4 + 4;
				int right = x + w - (3 + 3);
				for ( int i = left; i < right; i += imgW ) {
					g.drawImage( img, i, y + 2, Graphics.TOP | Graphics.LEFT );
				}
			}
			img = GameResources.uiModel.images[ 1 ].getFrame( 46 );
			g.setClip( 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight );
			g.drawImage( img, x - 4, y + 2, Graphics.TOP | Graphics.LEFT );
			int anchor = Sprite.TRANS_MIRROR;
			g.drawRegion( img, 0, 0, 13, 30, anchor, x + w - 6, y + 2, Graphics.TOP | Graphics.LEFT );
		} else {
			GraphicUtil.drawYellowFrame( g, x, y, w, h );
		}
	}

	/**
	 * Top and bottom lines span the full width; the side lines sit one pixel in and stop 7 pixels
	 * from the top and 8 from the bottom, leaving room for the corner images.
	 */
	public static void drawYellowFrame( Graphics g, int windowX, int windowY, int windowWidth, int windowHeight ) {
		g.setColor( 0xFFF000 );

		g.drawLine( windowX, windowY, windowX + windowWidth - 1, windowY );
		g.drawLine( windowX, windowY + windowHeight, windowX + windowWidth - 1, windowY + windowHeight );

		g.drawLine( windowX + 1, windowY + 7, windowX + 1, windowY + windowHeight - 8 );
		g.drawLine( windowX + windowWidth - 2, windowY + 7, windowX + windowWidth - 2, windowY + windowHeight - 8 );

		GraphicUtil.drawFrameCorners( g, GraphicUtil.cornerImageA, windowX, windowY, windowWidth, windowHeight );

		g.setClip( 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight );
	}
	
	/**
	 * White body, a black border with cut corners, a light-blue outer line and dark-blue inner
	 * lines, and corners from frame 1 of gems. Frame 0 is drawn 9 pixels above the top, at left+10
	 * normally, or mirrored at the right edge less IconRenderer.cellWidth when noBlink is set.
	 */
	public static void drawItemMessageBox( Graphics g, SpriteSheet gems, int x, int y, int w, int h, boolean noBlink ) {
		if ( gems == null )
		{
			System.out.println( "GraphicUtil.drawItemMesBox() null" );
			return;
		}
		int left = x;
		int top = y;
		int right = left + w;
		int bottom = top + h;
		g.setClip( left - 1, top - 1, right, bottom );

		g.setColor( 0xffffff );
		g.fillRect( left + 1, top + 2, w - 1, h - 3 );
		g.setClip( 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight );
		g.setColor( 0x000000 );

		g.drawLine( left + 3, top, right - 3, top );
		g.drawLine( left + 3, bottom, right - 3, bottom );
		g.drawLine( left, top + 3, left, bottom - 3 );
		g.drawLine( right, top + 2, right, bottom - 3 );

		g.setColor( 0x00AEFF );

		g.drawLine( left + 3, top - 1, right - 3, top - 1 );
		g.drawLine( left - 1, top + 3, left - 1, bottom - 3 );
		g.drawLine( right + 1, top + 3, right + 1, bottom - 3 );
		g.drawLine( left + 3, bottom + 1, right - 3, bottom + 1 );
		g
				.setColor( 0x064880 );
		g.drawLine( left + 2, top + 1, right - 1, top + 1 );
		g.drawLine( left + 2, bottom - 1, right - 3, bottom - 1 );

		g.drawLine( left + 1, top + 3, left + 1, bottom - 3 );
		g.drawLine( right - 1, top + 2, right - 1, bottom - 3 );

		Image eggImg = gems.getFrame( 1 );
		GraphicUtil.drawFrameCorners( g, eggImg, left - 1, top - 1, w + 3, h + 3 );
		int anchor = Sprite.TRANS_NONE;
		int blinkX = left + 10;
		if ( noBlink ) {
			anchor = Sprite.TRANS_MIRROR;
			blinkX = right - IconRenderer.cellWidth;
		}
		Image blinkImg = gems.getFrame( 0 );
		g.drawRegion( blinkImg, 0, 0, blinkImg.getWidth(), blinkImg.getHeight(), anchor, blinkX, top - 9,
				Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Platform 10 uses frame 37 of uiModel; other platforms use frame 35 of the icon sheet.
	 */
	public static void drawIcon(Graphics g,int x,int y) {
	if (GameConfig.platform==10) {
		g.drawImage( GameResources.uiModel.images[1].getFrame(37), x, y,Graphics.TOP | Graphics.LEFT);
	} else {
	g.drawImage( GameResources.sprites[GameResources.SLOT_ICON].getFrame(35), x, y,Graphics.TOP | Graphics.LEFT);
	}
}
	
	/**
	 * A fixed 60-pixel-wide box: dark fill between the two end caps (blink and its mirror), a
	 * light line above and a mid-blue line below.
	 */
	public static void drawPointBox( Graphics g, Image blink, int x, int y, int color ) {
		if ( blink == null )
		{
			System.out.println( "GraphicUtil.paintPointBox() img null" );
			return;
		}
		int w = 60;
		g.setColor( 0x154155 );
		g.fillRect( x + 1, y, w - 2, blink.getHeight() + 1 );
		g.drawImage( blink, x, y, Graphics.TOP | Graphics.LEFT );
		g.drawRegion( blink, 0, 0, blink.getWidth(), blink.getHeight(), Sprite.TRANS_MIRROR, x + w, y, Graphics.TOP
				| Graphics.RIGHT );
		g.setColor( 0xC0EBFB );
		g.drawLine( x + 1, y - 1, x + w - 2, y - 1 );
		g.setColor( 0x24B6EB );
		g.drawLine( x + 1, y + blink.getHeight() + 1, x + w - 2, y + blink.getHeight() + 1 );

	}

	/**
	 * 0xb0000000 gives a translucent black fill through the alpha tile, with a black one-pixel
	 * outline, then the outer frame around it.
	 */
	public static void drawDimmedFrame(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
		fillColorRectOutline(g, windowX,windowY,windowWidth,windowHeight, 0xb0000000, 0);

		drawOuterFrame(g, windowX, windowY, windowWidth, windowHeight);
	}

	/**
	 * Three nested rectangles 2, 3 and 4 pixels outside the window, with uiIconJ corners set 4
	 * pixels out sideways and 7 pixels out vertically.
	 */
	public static void drawOuterFrame(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
		g.setColor( 0x09A7C9 );
		g.drawRect( windowX - 2, windowY - 2, windowWidth + 3, windowHeight + 3 );
		g.setColor( 0x0c6acd );
		g.drawRect( windowX - 3, windowY - 3, windowWidth + 5, windowHeight + 5 );
		g.setColor( 0 );
		g.drawRect( windowX - 4, windowY - 4, windowWidth + 7, windowHeight + 7 );
		Image img = GameResources.uiIconJ;
		int imgW = img.getWidth();
		int imgH = img.getHeight();

		g.drawImage( img, windowX - 4, windowY - 7,
				Graphics.TOP | Graphics.LEFT );
		g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, windowX - 4, windowY + windowHeight + 7,
				Graphics.BOTTOM | Graphics.LEFT );
		g
				.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, windowX + windowWidth + 4, windowY - 7,
						Graphics.TOP | Graphics.RIGHT );
		g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, windowX + windowWidth + 4, windowY + windowHeight + 7,
						Graphics.BOTTOM | Graphics.RIGHT );
		
	}

	/**
	 * Images come only from platform 10 (frame 29). Type 0 draws it flipped vertically at (x1,y1),
	 * type 1 draws it as is at (x2,y2), and type 2 draws both.
	 */
	public static void drawStatusIcon( Graphics g, byte type, int x1, int y1, int x2, int y2 ) {
		Image imgUp, imgDown, tmp;
		imgUp = imgDown = null;
		switch ( GameConfig.platform ) {
		case 10:
			tmp = GameResources.uiModel.images[ 1 ].getFrame( 29 );
			imgUp = tmp;
			imgDown = tmp;
			break;
		}
		if ( type == 0 || type == 2 ) {
			g.drawRegion( imgUp, 0, 0, imgUp.getWidth(), imgUp.getHeight(), Sprite.TRANS_MIRROR_ROT180, x1, y1, Graphics.HCENTER
							| Graphics.TOP );
		}
		if ( type == 1 || type == 2 ) {
			g.drawImage( imgDown, x2, y2, Graphics.HCENTER | Graphics.TOP );
		}
	}

	/**
	 * Draws frame 29 at the fixed points (60,180) and (580,180); ROT90 and MIRROR_ROT270 make the
	 * two copies left-right mirror images of each other.
	 */
	public static void drawSideIcons( Graphics g, byte ypos, int vX, int vY, int side ) {
		Image imgUp, imgDown, tmp;
		imgUp = imgDown = null;
		switch ( GameConfig.platform ) {
		case 10:
			tmp = GameResources.uiModel.images[ 1 ].getFrame( 29 );
			imgUp = tmp;
			imgDown = tmp;
			break;
		}
		g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		
		g.drawRegion( imgUp, 0, 0, imgUp.getWidth(), imgUp.getHeight(), Sprite.TRANS_ROT90, 60,
				180, Graphics.HCENTER | Graphics.TOP );
		g
				.drawRegion( imgDown, 0, 0, imgUp.getWidth(), imgUp.getHeight(), Sprite.TRANS_MIRROR_ROT270,
						580, 180, Graphics.HCENTER | Graphics.TOP );
	}

	/**
	 * region is passed to drawRegion as the Sprite transform for frame 29; the clip is reset to
	 * the view first.
	 */
	public static void drawRegionIcon( Graphics g, int x, int y, int region ) {
		Image icon = null;
		switch ( GameConfig.platform ) {
		case 10:
			icon = GameResources.uiModel.images[ 1 ].getFrame( 29 );
			break;
		}
		g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
		g.drawRegion( icon, 0, 0, icon.getWidth(), icon.getHeight(), region, x, y, Graphics.HCENTER | Graphics.TOP );
	}

	/**
	 * Draws two small corner sets, each 2*width by 2*height of blink, at the left and right ends
	 * of the span, then each optional image inset 4 pixels from its end.
	 */
	public static void drawBoxWithCorners( Graphics g, Image blink, Image canvasTopLeft, Image canvasBotRight, int x, int y, int width ) {
		if ( blink != null ) {
			int wd = blink.getWidth();
			int hg = blink.getHeight();
			GraphicUtil.drawFrameCorners( g, blink, x, y, wd << 1, hg << 1 );
			GraphicUtil.drawFrameCorners( g, blink, x + width - (wd << 1), y, wd << 1, hg << 1 );
		}

		if ( canvasTopLeft != null ) {
			g.drawImage( canvasTopLeft, x + 4, y + 2, Graphics.TOP | Graphics.LEFT );
		}
		if ( canvasBotRight != null ) {
			g.drawImage( canvasBotRight, x + width - 4, y + 2, Graphics.TOP | Graphics.RIGHT );
		}
	}

	/**
	 * Draws the ANIM_HEAD animation and returns it so the caller can read its state.
	 */
	public static Animation drawHeadWindow( Graphics g, int windowX, int windowY, int windowWidth ) {
		Animation anim = GameResources.getAnimation( GameResources.ANIM_HEAD );
		anim.draw( g, windowX, windowY, windowWidth, false );
		return anim;
	}


	/**
	 * Same as drawHeadWindow but with the ANIM_AUTO_ATTACK animation.
	 */
	public static Animation drawBodyWindow( Graphics g, int windowX, int windowY, int width ) {

		Animation anim = GameResources.getAnimation( GameResources.ANIM_AUTO_ATTACK );
		anim.draw( g, windowX, windowY, width, false );
		return anim;


	}

	/**
	 * Fills the body between two-tone lines above and below, then caps it with img on the left and
	 * its mirror ending at x+w.
	 */
	public static void drawImageFrame( Graphics g, Image img, int x, int y, int w ) {
		int width = img.getWidth();
		int height = img.getHeight();

		g.setColor( 0x154155 );
		g.fillRect( x + 1, y + 1, w - 2, height - 2 );

		g.setColor( 0x003553 );
		g.drawLine( x + 1, y - 1, x + w - 2, y - 1 );
		g.drawLine( x + 1, y + height - 0, x + w - 2, y + height - 0 );

		g.setColor( 0x00090D );
		g.drawLine( x + 1, y, x + w - 2, y );
		g.drawLine( x + 1, y + height - 1, x + w - 2, y + height - 1 );

		g.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
		g.drawRegion( img, 0, 0, width, height,
				Sprite.TRANS_MIRROR, x + w, y, Graphics.TOP | Graphics.RIGHT );
	}
}
