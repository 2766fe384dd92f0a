/*
 * Paints either a white splash with an animated logo or, once showSplash is false, a loading view
 * with an animation, text, percentage and clipped progress bar. The static fields are written
 * elsewhere and read on every paint. onEnter loads the splash model only when needed, onExit frees
 * it and drops its cache entries, and onUpdate closes the screen at exactly 100 percent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Loading/splash screen shown during game initialization.
 */
public final class SplashScreen extends UiScreen {

    /**
     * Compared with 100 exactly in onUpdate, so only that value closes the screen.
     */
    public static int progressPercent = 0;
    public static String loadingText = "";
    public static boolean showSplash = true;
    private AnimModel splashModel;

    public final void onExit() {
        if (splashModel != null) {
            splashModel.resetCache();
            splashModel = null;
            GameResources.modelCache.remove("splash.blz");
            GameResources.modelCache.remove("splash1.blz");
        }
    }

    public final void onKey(int keyCode) {
        // empty - loading screen does not respond to input
    }

    public final void paintScreen(Graphics g) {
        if (showSplash) {
            g.setColor(16777215);
            g.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            // Relies on onEnter having loaded splashModel while showSplash was true.
            Animation anim = splashModel.animations[0];
            switch (GameConfig.platform) {
                case 0:
                    anim.draw(g, MainGameCanvas.screenCenterX, 160, 0, false);
                    break;
                case 10:
                    anim.draw(g, MainGameCanvas.screenCenterX, 180, 0, false);
                    break;
                case 20:
                    anim.draw(g, MainGameCanvas.screenCenterX, 120, 0, false);
                    break;
            }
            // The animation advances one frame per paint.
            anim.advance();
            return;
        }
        short screenWidth = MainGameCanvas.screenWidth;
        short screenCenterX = MainGameCanvas.screenCenterX;
        short screenHeight = MainGameCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Without the loading model, a white fill replaces the black background.
        if (GameResources.loadingBModel == null) {
            g.setColor(16777215);
            g.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        } else {
            AnimModel loadingBModel = GameResources.loadingBModel;
            int i3 = 0;
            Animation anim2 = loadingBModel.animations[i3];
            switch (GameConfig.platform) {
                case 10:
                    g.setClip(0, 0, 640, 360);
                    anim2.draw(g, 308, 100, 0, false);
                    break;
                case 20:
                    anim2.draw(g, 158, 100, 0, false);
                    break;
                default:
                    anim2.draw(g, 129, 100, 0, false);
                    break;
            }
            anim2.advance();
        }
        // Text baseline starts at 200 and moves down 30 on platform 10.
        int y = 200;
        switch (GameConfig.platform) {
            case 10:
                y += 30;
                break;
            case 20:
                break;
            default:
                break;
        }
        g.setColor(16777215);
        g.drawString(loadingText, screenCenterX, y, ANCHOR_CENTER);
        int y2 = y + GraphicUtil.fontHeight;
        // The percent sign is anchored left and the number right at the same centre x, so they
        // meet in the middle.
        g.drawString("%", screenCenterX, y2, ANCHOR_LEFT);
        g.drawString(String.valueOf(progressPercent), screenCenterX, y2, ANCHOR_RIGHT);
        int y3 = y2 + GraphicUtil.fontHeight;
        if (GameResources.loadingModel != null
                && GameResources.loadingModel.bones != null) {
            paintProgress(g, screenCenterX, screenHeight, y3,
                    progressPercent);
        }
    }

    /**
     * The bar is 120 pixels wide. The fill width is progress * 120 / 100, so 50 gives 60, and the
     * clip starts at (screenWidth - 120) / 2 so bones[1] shows only that width over the bones[0]
     * background. The clip is not reset afterwards.
     */
    public static void paintProgress(Graphics g, int x, int h, int y, int progress) {
        int textWidth = progress * 120 / 100;
        int x2 = ((MainGameCanvas.screenWidth - 120) >> 1);
        Sprite sprite = GameResources.loadingModel.bones[0];
        sprite.paint(g, x, y, 0, false);
        Sprite sprite2 = GameResources.loadingModel.bones[1];
        UiScreen.setClip(g, x2, y, textWidth, h);
        sprite2.paint(g, x, y + 2, 0, false);
    }

    public final void onEnter() {
        if (showSplash && splashModel == null) {
            AnimModel model = new AnimModel();
            model.loadResource("/splash.mdl");
            model.initImages();
            splashModel = model;
        }
    }

    public final void onUpdate() {
        // Sets the global game state to 2 on every update while this screen is shown.
        MainGameCanvas.gameState = 2;
        if (progressPercent == 100) {
            hide();
        }
    }

    /**
     * All touches are ignored during loading.
     */
    public final boolean handleTouch(int x, int y) {
        return false;
    }
}
