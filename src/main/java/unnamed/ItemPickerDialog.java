/*
 * Shows a grid of the player's items of one list type, with a detail panel for the selected one,
 * and reports the player's choice to a ScreenLifecycle listener as onKey codes before hiding. The
 * constructor fixes the type and the empty-list message. onEnter loads the slots and builds the
 * grid and panel, which paintScreen, onUpdate and handleTouch then use. getSelectedSlot exposes
 * the chosen item id, and refreshItems reloads the data into the live grid.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemPickerDialog extends UiScreen {

	/** 无物品提示文本. */
	private static String	emptyMessage	= "\u60a8\u80cc\u5305\u4e2d\u6ca1\u6709\u7269\u54c1";

	/** 确认标题栏. */
	private DialogWindow		confirmButton;

	/** 插入物品标签. */
	public String			insertLabel		= "\u63d2\u5165\u7269\u54c1";

	/** 导航回调. */
	private ScreenLifecycle	navigator;

	/** 物品网格列表. */
	public ItemGrid			itemList;

	/** 详情面板. */
	private InfoPanel		tooltip;

	/** 列表类型. */
	private byte			listType;

	/** 物品数据数组. */
	private ShortcutSlot[]		items;

	/**
	 * Keeps the listener and type; only types 1, 2 and 4 replace the shared static empty-list
	 * message.
	 */
	public ItemPickerDialog( ScreenLifecycle listener, byte listType ) {
		this.listType = listType;
		this.navigator = listener;
		switch( listType ) {
			case 0:
			case 3: {
				break;
			}

			case 1: {
				emptyMessage = "\u60a8\u80cc\u5305\u4e2d\u6ca1\u6709\u88c5\u5907";
				break;
			}

			case 2: {
				emptyMessage = "\u60a8\u80cc\u5305\u4e2d\u6ca1\u6709\u5b9d\u77f3";
				break;
			}

			case 4: {
				emptyMessage = "\u60a8\u80cc\u5305\u4e2d\u6ca1\u6709\u5750\u9a91\u88c5\u5907";
			}
		}

	}

	public final void onExit() {
	}

	public final void onKey( int keyCode ) {
		switch( keyCode ) {
			// Both codes send 25000 to the listener and close, but only when a listener is set.
			case 13000:
			case 29000: {
				if( this.navigator != null ) {
					this.navigator.onKey( 25000 );
					this.hide();
				}
				break;
			}

			case 14000:
			case 30000: {
				// Shows the selected slot's kind text, which loadItems fills with the item
				// description, in the detail panel.
				if( this.items != null && this.items[this.itemList.selectedIndex] != null
						&& this.items[this.itemList.selectedIndex].kind != null ) {
					this.tooltip.setText( (String) this.items[this.itemList.selectedIndex].kind );
				}
				break;
			}
		}
	}

	public final void paintScreen( Graphics g ) {
		// The confirm title bar exists only on platform 10, since onEnter creates it only there.
		switch( GameConfig.platform ) {
			case 10:
				this.confirmButton.paint( g );
				break;
		}

		if( this.items != null && this.items.length > 0 ) {
			this.tooltip.paint( g );
			this.itemList.paint( g );
		} else {
			// Builds the colour 0xF5E2A8 from its red, green and blue bytes.
			UiScreen.setColor( g, 0xF5 << 16 | 0xE2 << 8 | 0xA8 );
			if( GameConfig.platform == 10 ) {
				// Anchor 17 is HCENTER plus TOP in MIDP Graphics, so the message is centred on x
				// 220 or on half the view width.
				UiScreen.drawString( g, emptyMessage, 220, 120, 17 );
			} else {
				UiScreen.drawString( g, emptyMessage, MainGameCanvas.viewWidth >> 1, 80, 17 );
			}

		}
	}

	public final void onEnter() {
		// The panel must exist before the grid is built, because the grid gets this screen as its
		// owner and the items loaded next.
		this.tooltip = new InfoPanel();
		this.items = this.loadItems();
		this.itemList = new ItemGrid(
				GraphicUtil.marginX + 5, GraphicUtil.marginY,
				200, 200, IconRenderer.cellWidth,
				IconRenderer.cellHeight + 1 * 10,
				7, this.items, this );
		switch( GameConfig.platform ) {
			case 10:
				// On platform 10 the detail panel sits to the right of the grid at x 220, 400 by
				// 300.
				this.confirmButton = new DialogWindow( DialogWindow.FRAME_11, this.insertLabel );
				this.confirmButton.rightLabel = "\u786e\u5b9a";
				this.tooltip.width = 400;
				this.tooltip.y = GraphicUtil.marginY;
				this.tooltip.x = 220;
				this.tooltip.height = 300;
		}

		// Preloads the first item's text so the panel is filled before any selection key arrives.
		if( this.items != null && this.items.length > 0 && this.items[0] != null ) {
			this.tooltip.setText( (String) this.items[0].kind );
		}

		this.itemList.scrollable = true;
		this.itemList.showArrows = true;
		this.itemList.pageRows = 4;
		// Paging, arrows and four rows per page are set before the list is opened.
		this.itemList.openList();
	}

	public final void onUpdate() {
		// Input 10 sends 26000, input 9 sends 25000 and input 4 sends 27000, each closing the
		// picker; the checks are exclusive, so one frame reports at most one.
		if( this.checkInput( 10, true ) ) {
			if( this.navigator != null ) {
				this.navigator.onKey( 26000 );
				this.hide();
			}
		} else if( this.checkInput( 9, true ) ) {
			if( this.navigator != null ) {
				this.navigator.onKey( 25000 );
				this.hide();
			}
		} else if( this.checkInput( 4, true ) &&
				this.navigator != null ) {
			this.navigator.onKey( 27000 );
			this.hide();
		}

		if( this.tooltip != null ) {
			this.tooltip.update();
		}

		this.itemList.update();
		// Keys are cleared after the grid update so the same press is not handled again next
		// frame.
		KeyState.clearAll();
	}

	/**
	 * Types 0 to 3 ask GameItemManager for display slots, mapping 0, 1, 2, 3 to 0, 2, 3, 4; for
	 * example listType 1 requests type 2.
	 */
	private ShortcutSlot[] loadItems() {
		ShortcutSlot[] result = null;
		switch( this.listType ) {
			case 0: {
				result = GameItemManager.getDisplayItems( (byte) 0 );
				break;
			}

			case 1: {
				result = GameItemManager.getDisplayItems( (byte) 2 );
				break;
			}

			case 2: {
				result = GameItemManager.getDisplayItems( (byte) 3 );
				break;
			}

			case 3: {
				result = GameItemManager.getDisplayItems( (byte) 4 );
				break;
			}

			// Type 4 builds slots itself from owned items that are non-null, have a count above
			// zero and pass isSpecial.
			case 4: {
				Item[] owned = GameItemManager.ownedItems;
				Vector usable = new Vector();
				for( int i = 0; i < owned.length; ++i ) {
					if( owned[i] != null
							&& owned[i].count > 0
							&& owned[i].isSpecial() ) {
						usable.addElement( owned[i] );
					}
				}

				// With no matching item the result is null, which paintScreen shows as the empty
				// message.
				if( usable == null || usable.size() == 0 ) {
					result = null;
					break;
				}

				int size = usable.size();
				ShortcutSlot[] views = new ShortcutSlot[ size ];
				Item creature;
				for( int i = 0; i < size; ++i ) {
					if( (creature = (Item) usable.elementAt( i )) != null ) {
						ShortcutSlot view = new ShortcutSlot();
						view.itemId = creature.code;
						// The secondary holder draws the default icon framed by the rarity image,
						// the primary holder the item's own picture.
						view.secondaryHolder.kind = GameResources.defaultItemIcon;
						view.secondaryHolder.index = Item.getImage( creature.rarity );
						view.primaryHolder.kind = creature.getKind();
						view.primaryHolder.index = creature.index;
						view.text = "";
						view.kind = ItemInfoPanel.describeItem( creature );
						views[i] = view;
					}
				}

				result = views;
			}
		}

		return result;
	}

	/**
	 * Reloads the slots and hands the new array to the existing grid without rebuilding it.
	 */
	public final void refreshItems() {
		this.items = this.loadItems();
		if( this.itemList != null ) {
			this.itemList.items = this.items;
		}

	}

	/**
	 * Returns the selected slot's item id, or -1 when nothing is selected.
	 */
	public final int getSelectedSlot() {
		ShortcutSlot selected = this.itemList.getSelectedItem();
		if( this.itemList == null || selected == null ) {
			return -1;
		}
		return selected.itemId;
	}

	public final boolean handleTouch( int x, int y ) {
		// The left button at 56,320 sends 25000; it closes only when a listener is set.
		if( GraphicUtil.isPointInRect( x, y, 56, 320, 82, 30 ) ) {
			if( this.navigator != null ) {
				this.navigator.onKey( 25000 );
				this.hide();
			}
			return true;
		} else if( GraphicUtil.isPointInRect( x, y, 501, 320, 82, 30 ) ) {
			if( this.navigator != null ) {
				this.navigator.onKey( 26000 );
			}

			this.hide();
			return true;
		} else if( this.itemList.handleTouch( x, y ) ) {
			return true;
		} else {
			return false;
		}
	}
}
