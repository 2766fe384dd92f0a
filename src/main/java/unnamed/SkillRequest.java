/*
 * Pops up a list of team members as targets for one skill slot, pausing the game state while open
 * and resuming it on exit. onEnter builds up to five rows of a profession icon and a coloured
 * name, keeping each member's id. A confirm key takes the selected id, finishes the owner's
 * current cast, applies the learned skill's status and casts the slot's skill on that member, then
 * hides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkillRequest extends UiScreen {

	/** 父屏幕. */
	private ItemSlot	owner;

	/** 技能槽索引. */
	private int			slotIndex;

	/** 菜单X. */
	private int			x;

	/** 菜单Y. */
	private int			y;

	/** 菜单宽度. */
	private int			width;

	/** 菜单高度. */
	private int			height;

	/** 列表. */
	private PagedList	listView;

	public SkillRequest( ItemSlot owner, int slotIndex ) {
		this.owner = owner;
		this.slotIndex = slotIndex;
	}

	public final void onExit() {
		GameState.instance.resume();
	}

	public final void onKey( int keyCode ) {
		switch( keyCode ) {
			case 10000:
			case 11000: {
				// Reads the target before the cast steps; the list is assumed to hold at least one
				// row.
				int targetId = this.listView.getItems()[this.listView.getSelectedIndex()].id;
				// Order matters here: the owner's current cast is finished before the new skill's
				// status is applied and cast.
				SkillManager.finishSkillCast( this.owner );
				Skill skill = SkillManager.findLearnedSkill( this.slotIndex );
				SkillManager.applySkillStatus( skill );
				SkillManager.castSkill( this.slotIndex, targetId );
				this.hide();
				break;
			}
		}
	}

	public final void paintScreen( Graphics g ) {
		GraphicUtil.fillColorRectOutline( g, this.x, this.y,
				this.width, this.height,
				Integer.MIN_VALUE, 0xFFFFFF );
		GraphicUtil.drawDimmedFrame( g, this.x, this.y,
				this.width, this.height );
		UiScreen.setColor( g, 0 );
		if( this.listView != null ) {
			this.listView.paint( g );
		}
	}

	public final void onEnter() {
		GameState.instance.pause();
		byte[] columnFlags = null;
		int[] columnWidths = null;
		int[] columnOffsets = null;
		int[] columnX = null;
		MenuItem[] entries;
		// With no team data entries stays null, and the length further down is taken as zero.
		if( TeamManager.teamMembers == null ) {
			entries = null;
		} 
		else {
			// Scans all five team slots; a member counts only if SpriteManager has a sprite for
			// its index.
			MenuItem[] candidates = new MenuItem[ 5 ];
			int count = 0;
			for( int i = 0; i < 5; ++i ) {
				MenuItem item = new MenuItem();
				item.initCells( 3 );
				Slot member;
				GameObjectView unit;
				int memberId;
				if( (member = TeamManager.teamMembers[i]) != null
						&& (unit = SpriteManager.getSprite( memberId = member.index )) != null ) {
					item.id = memberId;
					byte profession = 0;
					// The local player's profession comes from GameState subIndex, other members
					// use their stored state.
					if( memberId == GameState.instance.objectId ) {
						profession = ((GameState) GameState.instance).subIndex;
					} else {
						profession = member.state;
					}

					// Platform 10 takes the head icon base and HudRenderer index, others the kind
					// icon base and EquipB mapping.
					if( GameConfig.platform == 10 ) {
						item.setCell( 0,
								new StringBuffer()
										.append( "/Z" ).append( GameResources.headIconBase + 10 )
										.append( HudRenderer.getIconIndex( profession ) + 10 )
										.append( "z/" )
										.toString() );
					} else {
						item.setCell( 0,
								new StringBuffer()
										.append( "/Z" ).append( GameResources.kindIconBase + 10 )
										.append( EquipB.mapProfession( profession ) + 10 )
										.append( "z/" )
										.toString() );
					}

					StringBuffer buffer = new StringBuffer();
					// Name colour rule: hp at or below zero gives red, within an approximate
					// distance of 110 gives green, otherwise the purple tone.
					if( unit.hp <= 0 ) {
						buffer.append( "/Y0xff0000" );
					} 
					else if( GraphicUtil.approxDistance(
							GameState.instance.posX,
							GameState.instance.posY,
							unit.posX, unit.posY ) <= 110 ) {
						buffer.append( "/Y0x00ff00" );
					} 
					else {
						buffer.append( "/Y0xA290BD" );
					}

					buffer.append( member.title );
					buffer.append( "y/" );
					item.setCell( 1, buffer.toString() );
					candidates[count] = item;
					++count;
				}
			}

			// Members were stored from index 0 upward, so this copies the first count entries into
			// an exact-length array.
			MenuItem[] compacted = new MenuItem[ count ];
			int index = 0;
			for( int i = 0; i < candidates.length; ++i ) {
				if( candidates[i] != null ) {
					compacted[index] = new MenuItem();
					compacted[index] = candidates[i];
					++index;
				}
			}

			entries = compacted;
		}

		int length = entries == null ? 0 : entries.length;
		switch( GameConfig.platform ) {
			case 10:
				this.width = 240;
				// Each member adds 42 pixels, so three members give 126; the subtraction runs
				// before the shift, centring the box, e.g. width 640 gives x 200.
				this.height = length * 42;
				this.x = MainGameCanvas.screenWidth - this.width >> 1;
				this.y = MainGameCanvas.screenHeight - this.height >> 1;
				columnFlags = new byte[] { 1, 0, 0 };
				columnWidths = new int[] { 40, 120, 80 };
				columnOffsets = new int[] { 0, 0, 0 };
				columnX = new int[] { this.x + 10, this.x + 50, this.x + 170 };
		}

		// On other platforms the size stays zero and the column arrays stay null.
		this.listView = new PagedList(
				this.x + 6, this.y + 8,
				this.width - 12, this.height,
				this.width - 12, 20, entries, this );
		this.listView.setColumns( columnX, columnOffsets, columnWidths, columnFlags );
	}

	public final void onUpdate() {
		if( this.listView != null ) {
			this.listView.handleInput();
		}

		if( this.checkInput( 10, true ) ) {
			this.hide();
		}

		KeyState.clearAll();
	}

	public final boolean handleTouch( int x, int y ) {
		// Taps the list handles come first; a tap outside the box closes it.
		if( this.listView.handlePointerPressed( x, y ) ) {
			return true;
		} else if( !GraphicUtil.isPointInRect(
				x, y, this.x, this.y, this.width, this.height ) ) {
			this.hide();
			return true;
		} else {
			// A tap inside the box but off the list resumes the game and reports the touch as not
			// handled.
			GameState.instance.resume();
			return false;
		}
	}
}
