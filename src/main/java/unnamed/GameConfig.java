/*
 * Holds two global byte settings, set by a static initializer when the class loads.
 */
package unnamed;

public final class GameConfig {
	/** 游戏风格. */
	public static byte	themeCode	= 0;

	/** 界面分辨率. */
	public static byte	platform	= 0;

	static {
		platform = 10;
		themeCode = 55;
	}
}
