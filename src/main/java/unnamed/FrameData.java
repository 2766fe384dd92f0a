/*
 * Plain holder pairing a sprite sheet with per-frame offsets, delays and frame lists.
 */
package unnamed;

public final class FrameData {
	public SpriteSheet sprite;

	public int[] offsets, delays;
	public int[][] frames;
}
