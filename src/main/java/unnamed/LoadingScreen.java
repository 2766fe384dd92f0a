/*
 * Shows a loading overlay: a translucent fill plus the first animation from /loadinggif.mdl,
 * centred and advanced one frame per paint. A cancel press hides it, and a touch closes it through
 * UiManager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends UiScreen {

	private int width;
	private int height;
	private Animation animation;
	private AnimModel loadingModel;
	private static LoadingScreen instance;

	/**
	 * Lazily creates the shared instance and calls onEnter only at creation, loading the model
	 * once.
	 */
	public static LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
			instance.onEnter();
		}

		return instance;
	}

	public LoadingScreen() {
		tag = "loading";
	}

	public final void onEnter() {
		width = getWidth2();
		height = getHeight2();
		loadingModel = new AnimModel();
		loadingModel.loadResource("/loadinggif.mdl");
		animation = loadingModel.animations[0];
	}

	public final void onUpdate() {
		if (isCancelPressed())
			hide();
		KeyState.clearAll();
	}

	public final void paintScreen(Graphics g) {
		GraphicUtil.fillTiledColor(g, 0, 0, width, height, 0x70000000);
		animation.draw(g, width >> 1, height >> 1, ANCHOR_CENTER, false);
		animation.advance();
	}

	public final void onExit() {
		loadingModel.resetCache();
	}

	public final void onKey(int keyCode) {
	}

	public final boolean handleTouch(int x, int y) {
		UiManager.closeLoading();
		return false;
	}
}
