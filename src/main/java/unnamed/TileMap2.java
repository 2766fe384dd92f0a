/*
 * Reads a packed map from a stream (a header of counts, then animated tilesets, sprite groups,
 * per-layer placement groups and 16-pixel block tables, and last the per-layer walkability
 * bitmaps) into the fields below. After loading, the caller must point the public layer field at
 * one of layers, because drawing, walk checks and loadMapObjects all read that layer. drawLayer
 * hands each placement entry to paintSprites, which draws one animation from a sprite group.
 * beginFrame queues the objects built by loadMapObjects, endFrame advances every loaded animation,
 * and release drops the decoded data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap2
{
    private AnimModel[] spriteGroups;
    
    public SceneData layer;
    
    private FrameData[] animations;
    
    public static byte overlayLayerIndex;
    
    public SceneData[] layers;
    
    
    private Bubble[] mapObjects;
    
    static {
        // Chooses the placement group that drawLayer skips outside scroll-buffer updates and that
        // loadMapObjects turns into objects; it is public and static, so changing it affects every
        // map.
        TileMap2.overlayLayerIndex = 2;
    }
    
    public TileMap2() {
        super();
    }
    
    public final void load(InputStream i) {
        int nSpriteGroups;
        int nLayers;
        DataInputStream inputstream = new DataInputStream(i);
        
        try {
            // The layer count is the low nibble of the first byte. For example, bytes 0x03, 0x25,
            // 0x10 give 3 layers, 2 animations (high nibble of 0x25) and 0x10 | 0x05 = 21 sprite
            // groups.
            final byte b = inputstream.readByte();
            nLayers = b & 15;
			
			final byte n = inputstream.readByte();
            final int n2 = n >> 4 & 15;
			
			final byte n3 = inputstream.readByte();
            nSpriteGroups = (n3 & 255) | (n & 15);
            
			// The sections must be read in this order, and animations must come before layers
			// because loadLayers attaches this.animations to each layer's TileMap. Any exception
			// ends loading silently, leaving only the fields filled so far.
			this.loadAnimations(inputstream, n2);
            this.loadSpriteGroups(inputstream, nSpriteGroups);
            this.loadLayers(inputstream, nLayers);
            
            this.loadLayerData(inputstream);
            inputstream.close();
            return;
        } catch (final Exception ex) {
            return;
        }
    }
    
    
    /**
     * Returns true only for a point inside the current layer whose 8x8 cell bit is clear. The
     * bounds use mapId for x and width for y, and both limits are inclusive.
     */
    public final boolean isWalkable(int x, int y)
    {
        if (this.layer == null) {
            return false;
        }
        
		if (x < 0 || x > this.layer.mapId) {
			return false;
		}
		
		if (y < 0 || y > this.layer.width) {
			return false;
		}
        
		// one blocking bit per 8x8 cell
		final int n3;
        // The cell index is counted row by row, with height cells per row. For example, x=20, y=9
        // and height 10 give cell 1*10+2 = 12, which is bit 4 of byte 1.
        final int index = n3 = (y >> 3) * this.layer.height + (x >> 3);
		byte element;
        int n = 1;
        // For a cell past the end of the bitmap, element and n are both 0, so the test below
        // matches and the point counts as blocked.
        if (this.layer.rawBytes.length > (n3 >> 3)) {
            element = this.layer.rawBytes[n3 >> 3];
        }
        else {
            element = 0;
            n = 0;
        }
        if ((element >> (index & 7) & 0x1) == n) {
            return false;
        }
        
        return true;
    }
    
    private void loadLayerData(final DataInputStream stream) throws IOException {
		final int length = this.layers.length;
        for (int i = 0; i < length; ++i) {
			final SceneData sceneData = this.layers[i];
            final int n = sceneData.mapId;
            final int width = sceneData.width;
            
			// One bit per 8x8 cell, rounded up to whole bytes: an 80x64 layer has 5120/64 = 80
			// cells, and (80+7)/8 = 10 bytes.
			final byte[] rawBytes = new byte[(n * width / 64 + 7) / 8];
            sceneData.rawBytes = rawBytes;
            SpriteSheet.readFully(sceneData.rawBytes, stream);
        }
    }
	
	private void loadLayers(DataInputStream dataInputStream, int nLayers) throws IOException {
		this.layers = new SceneData[nLayers];
		for (int idx = 0; idx < nLayers; ++idx) {
			final SceneData layerData = new SceneData();
			// map dimensions
			short mapId = dataInputStream.readShort();
			short width = dataInputStream.readShort();
			layerData.mapId = mapId;
			layerData.width = width;
			// height holds the number of 8-pixel cells across a row, and isWalkable uses it as the
			// row stride.
			layerData.height = mapId / 8;

			// tile groups
			short[][] tiles = new short[dataInputStream.readByte()][];
			for (int i = 0; i < tiles.length; ++i) {
				short tileCount = (short)(dataInputStream.readByte() & 255);
				// Each placement entry takes four shorts (x, y, sprite group, animation), so a
				// group of tileCount entries needs tileCount*4 slots.
				short[] tileGroup = new short[tileCount << 2];
				int offset = 0;
				for (int j = 0; j < tileCount; ++j) {
					int subCount = readTileEntry(dataInputStream, tileGroup, offset);
					if (subCount < 0) {
						byte subCountByte = dataInputStream.readByte();
						for (int k = 0; k < subCountByte; ++k) {
							readTileEntry(dataInputStream, tileGroup, offset);
						}
					}
					offset += 4;
				}
				tiles[i] = tileGroup;
			}
			layerData.tiles = tiles;
			// The block table covers 16-pixel blocks. Each block is read row by row as three flag
			// bytes followed by three image bytes.
			int rows = width >> 4;
			int cols = mapId >> 4;
			TileMap tileMapLayer = new TileMap();
			tileMapLayer.tileFlags = new byte[rows][][];
			tileMapLayer.tileImages = new byte[rows][][];
			for (int row = 0; row < rows; ++row) {
				byte[][] rowFlags = new byte[cols][];
				byte[][] rowImages = new byte[cols][];
				for (int col = 0; col < cols; ++col) {
					rowFlags[col] = new byte[3];
					rowImages[col] = new byte[3];
					rowFlags[col][0] = dataInputStream.readByte();
					rowFlags[col][1] = dataInputStream.readByte();
					rowFlags[col][2] = dataInputStream.readByte();
					rowImages[col][0] = dataInputStream.readByte();
					rowImages[col][1] = dataInputStream.readByte();
					rowImages[col][2] = dataInputStream.readByte();
				}
				tileMapLayer.tileFlags[row] = rowFlags;
				tileMapLayer.tileImages[row] = rowImages;
			}
			layerData.layer = tileMapLayer;
			layerData.layer.tilesets = this.animations;
			this.layers[idx] = layerData;
		}
	}
	
    /**
     * Fills four consecutive slots at index and returns the third value, masked into 0..255.
     */
    private static int readTileEntry(DataInputStream dis, short[] tiles, int index) throws IOException {
        tiles[index] = dis.readShort();
        tiles[index + 1] = dis.readShort();
        int tileData = dis.readByte() & 0xFF;
        tiles[index + 2] = (short)tileData;
        tiles[index + 3] = (short)(dis.readByte() & 0xFF);
        return tileData;
    }
	
	private void loadSpriteGroups(DataInputStream dataInputStream, int spriteGroupsLength) throws IOException {
		this.spriteGroups = new AnimModel[spriteGroupsLength];
		for (int idx = 0; idx < spriteGroupsLength; ++idx) {
			// A zero count leaves this slot null, and endFrame and release skip null slots.
			final int spriteSheetCount = dataInputStream.readByte() & 255;
			if (spriteSheetCount != 0) {
				final SpriteSheet[] loadedSheets = new SpriteSheet[spriteSheetCount];
				for (int j = 0; j < spriteSheetCount; ++j) {
					final SpriteSheet spriteSheet = new SpriteSheet();
					spriteSheet.load(dataInputStream);
					loadedSheets[j] = spriteSheet;
				}
				final AnimModel animModel = new AnimModel();
				animModel.images = loadedSheets;
				animModel.readModel("e", dataInputStream);
				for (int k = 0; k < spriteSheetCount; ++k) {
					// Buffers are released only after readModel has read the model that uses these
					// sheets.
					loadedSheets[k].releaseBuffers();
				}
				this.spriteGroups[idx] = animModel;
			}
		}
	}
	
    /**
     * Builds one FrameData per animated tileset, grouping frame indices by the group number stored
     * in each frame's byte.
     */
    private void loadAnimations(final DataInputStream dataInputStream, final int n) throws IOException {
        final FrameData[] animations = new FrameData[n];
        for (int i = 0; i < n; ++i) {
            final SpriteSheet spriteSheet;
            (spriteSheet = new SpriteSheet()).load(dataInputStream);
            final FrameData frameData;
            (frameData = new FrameData()).sprite = spriteSheet;
            final byte[] array = new byte[spriteSheet.frameCount];
            dataInputStream.read(array);
            frameData.frames = new int[10][];
            final int[] array3 = new int[10];
            frameData.offsets = new int[frameData.sprite.frameCount];
            frameData.delays = new int[frameData.sprite.frameCount];
            for (int length = array.length, j = 0; j < length; ++j) {
                final int n2 = array[j];
                // Bits 2-7 of the byte give the group and bits 0-1 give a delay code. Group
                // numbers must be below 10, because only 10 groups are allocated.
                final int n3 = n2 >> 2 & 63;
                final int n4 = n2 & 3;
                frameData.offsets[j] = n3;
                frameData.delays[j] = n4;
                ++array3[n3];
            }
            // Each group gets one extra final slot, which accumulates a weight below, and the
            // counters are reset so the next pass can reuse them as fill positions.
            for (int k = 0; k < 10; ++k) {
                frameData.frames[k] = new int[array3[k] + 1];
                array3[k] = 0;
            }
            for (int l = 0; l < array.length; ++l) {
                final int n6 = frameData.offsets[l];
                final int n8 = array3[n6];
                array3[n6] = n8 + 1;
                frameData.frames[n6][n8] = l;
                // The weight is 8 >> delay, so codes 0..3 add 8, 4, 2 or 1. For example, byte 0x0D
                // puts its frame in group 3 and adds 4 to that group's last slot.
                final int n9 = 1 << 3 - frameData.delays[l];
                final int[] array6 = frameData.frames[n6];
                final int n10 = array6.length - 1;
                array6[n10] += n9;
            }
            animations[i] = frameData;
            // Every frame is requested while the sheet's buffers are still held, and only then are
            // the buffers released.
            for (int n11 = 0; n11 < spriteSheet.frameCount; ++n11) {
                spriteSheet.getFrame(n11);
            }
            spriteSheet.releaseBuffers();
        }
        this.animations = animations;
    }
    
    /**
     * Draws placement groups from n3 up to, but not including, n4 (n4 == -1 means through the last
     * group), offsetting each entry by (n, n2).
     */
    public final void drawLayer(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (this.layer == null) {
            return;
        }
        final short[][] tiles = this.layer.tiles;
        final int length = tiles.length;
        final int n5 = (n4 == -1) ? length : n4;
        for (int i = n3; i < n5; ++i) {
            // The overlay group is drawn only while ScrollBuffer.updating is set.
            if (i != TileMap2.overlayLayerIndex || ScrollBuffer.updating) {
                final short[] array = tiles[i];
                final int n6 = array.length >> 2;
                int n7 = 0;
                for (int j = 0; j < n6; ++j) {
                    final short n8 = array[n7];
                    final short n9 = array[n7 + 1];
                    final short n10 = array[n7 + 2];
                    final short n11 = array[n7 + 3];
                    n7 += 4;
                    this.paintSprites(graphics, n10, n11, n + n8, n2 + n9);
                }
            }
        }
    }
    
    /**
     * In n, bit 0x80 is a horizontal-flip flag and the low 7 bits index spriteGroups, while n2
     * picks the animation within that group.
     */
    public final void paintSprites(final Graphics graphics, int n, final int n2, int n3, final int n4) {
        boolean flip = false;
        if ((n & 0x80) != 0x0) {
            n &= 0x7F;
            flip = true;
        }
        final Animation animation;
        // Nothing is drawn unless Collision.collidesWithFrame accepts the animation at this
        // position.
        if (!Collision.collidesWithFrame(animation = this.spriteGroups[n].animations[n2], n3, n4)) {
            return;
        }
        // While the scroll buffer is being updated, only single-frame animations are drawn.
        if (ScrollBuffer.updating && animation.frames.length > 1) {
            return;
        }
        animation.draw(graphics, n3, n4, 0, flip);
    }
    
    /**
     * Adds every map object to SpriteManager.queue on each call; it does nothing until
     * loadMapObjects has run.
     */
    public final void beginFrame() {
        if (this.mapObjects == null) {
            return;
        }
        for (int i = 0; i < this.mapObjects.length; ++i) {
			final Bubble bubble = this.mapObjects[i];
            SpriteManager.queue.addElement(bubble);
        }
    }
    
    /**
     * Advances each animation of each loaded sprite group by one step.
     */
    public final void endFrame() {
        if (this.spriteGroups == null) {
            return;
        }
        for (int i = 0; i < this.spriteGroups.length; ++i) {
			final AnimModel animModel;
            if ((animModel = this.spriteGroups[i]) != null) {
                for (int j = 0; j < animModel.animations.length; ++j) {
                    animModel.animations[j].advance();
                }
            }
        }
    }
    
    /**
     * Builds one Bubble per overlay placement entry of the current layer: x and y become the
     * position, and the group and animation values become srcX and srcY. layer must already be
     * set.
     */
    public final void loadMapObjects() {
		final short[] array = this.layer.tiles[TileMap2.overlayLayerIndex];
		final int length = array.length / 4;
        this.mapObjects = new Bubble[length];
        for (int i = 0, n = 0; i < array.length; i += 4) {
			final Bubble bubble = new Bubble();
            bubble.posX = array[i];
            bubble.posY = array[i + 1];
            bubble.srcX = array[i + 2];
            bubble.srcY = array[i + 3];
            this.mapObjects[n++] = bubble;
        }
    }
    
    /**
     * Clears sprite-group caches, disposes tileset sheets and nulls the decoded arrays, but keeps
     * the arrays of groups, animations and layers in place.
     */
    public final void release() {
        if (this.spriteGroups == null) {
            return;
        }
        for (int length = this.spriteGroups.length, i = 0; i < length; ++i) {
			final AnimModel animModel;
            if ((animModel = this.spriteGroups[i]) != null) {
                animModel.resetCache();
            }
        }
        if (this.animations != null) {
            for (int length2 = this.animations.length, j = 0; j < length2; ++j) {
				final FrameData frameData = this.animations[j];
                frameData.sprite.dispose();
                frameData.frames = null;
                frameData.offsets = null;
                frameData.delays = null;
            }
        }
        if (this.layers != null) {
            for (int length3 = this.layers.length, k = 0; k < length3; ++k) {
				final SceneData sceneData = this.layers[k];
                sceneData.layer.tileFlags = null;
                sceneData.layer.tileImages = null;
                sceneData.rawBytes = null;
            }
        }
    }
}
