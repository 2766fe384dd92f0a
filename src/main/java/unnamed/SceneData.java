/*
 * Holds one scene map's id, size, tiles, layer and raw bytes.
 */
package unnamed;

/**
 * 场景地图数据
 */
public final class SceneData
{
	public int mapId;
	public int width;
	public int height;
	public short[][] tiles;
	public TileMap layer;
	public byte[] rawBytes;
}
