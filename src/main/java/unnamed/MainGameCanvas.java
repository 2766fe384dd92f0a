/*
 * Runs the game at a nominal 80 ms per frame and draws it. run loops while running is true: it
 * updates game logic, modules, timers and slot countdowns, repaints synchronously, then sleeps for
 * whatever is left of the 80 ms. paint shows a splash while gameState is 1. Otherwise it draws
 * tile layers, sprites and letterbox bars, the minimap and status line, then UI, modules, a
 * centred message and a timer progress bar. Most state is public static and shared with other
 * classes, and the key and pointer callbacks only record input for others to consume.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

import nox.midlet.JuiceMIDlet;

public final class MainGameCanvas extends GameCanvas implements Runnable {
    /**
     * Measured duration of the last loop iteration in milliseconds; it shortens that frame's
     * sleep.
     */
    private int lastFrameMillis;
    public static short screenHeight;
    public static int frameCounter = 0;
    /**
     * Timer length in ms. Any positive value makes run advance timerElapsed and makes paint show
     * the progress bar; -1 means no timer.
     */
    public static int timerLimit = -1;
    public static int timerElapsed = 0;
    public static short screenWidth;
    public static short screenCenterX;
    public static boolean running = false;
    /**
     * Advances by a fixed 80 per frame rather than by measured time, so it falls behind real time
     * whenever frames run long.
     */
    public static int gameTimeMillis = 0;
    public static int spareCounter = 0;
    public static String timeText = "";
    public static byte gameState = 1;
    public static String pendingMessage = null;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static int focusIndex = -1;
    public static int focusSubIndex = -1;
    public static int touchX = -1;
    public static int touchY = -1;

    public MainGameCanvas() {
        super(false);
        setFullScreenMode(true);
        // Only platform 10 sets sizes here, 640 by 360 for both screen and view, which makes
        // screenCenterX 320.
        switch (GameConfig.platform) {
            case 10:
                screenWidth = 640;
                screenHeight = 360;
                viewWidth = 640;
                viewHeight = 360;
                break;
        }
        screenCenterX = (short)(screenWidth / 2);
    }
    
    public final void run() {
        running = true;
        // Startup runs once on this thread before the first frame.
        ModuleManager.runStartup();
        while (running) {
            // Refreshes the clock text on frame 0 and every 720 frames after that, about once a
            // minute at 80 ms per frame (720 × 80 = 57,600 ms).
            if (frameCounter % 720 == 0)
                timeText = GameController.currentTime();
            long startTime = System.currentTimeMillis();
            GameController.update();
            // skillFlag counts down by one per frame and stops at zero.
            if (SkillManager.skillFlag > 0)
                SkillManager.skillFlag--; 
            // The timer advances in fixed 80 ms steps and clears only once elapsed exceeds the
            // limit. With a limit of 400, elapsed reaches 400 after five frames and the timer
            // still runs; on the sixth frame it reaches 480 and resets to -1 and 0.
            if (timerLimit > 0) {
                timerElapsed += 80;
                if (timerElapsed > timerLimit) {
                    timerLimit = -1;
                    timerElapsed = 0;
                } 
            } 
            ModuleManager.stepAll();
            // serviceRepaints waits for paint to finish, so the frame time measured below includes
            // drawing.
            repaint();
            serviceRepaints();
            frameCounter++;
            this.lastFrameMillis = (int)(System.currentTimeMillis() - startTime);
            gameTimeMillis += 80;
            int frameDt = 80;
            // Each non-negative slot loses 80 per frame. A slot at 50 drops to -30 and then stays
            // there, since only non-negative slots are decremented.
            if (IntSlotTable.slots != null)
                for (int i = 0; i < IntSlotTable.slots.length; i++) {
                    if (IntSlotTable.slots[i] >= 0)
                        (IntSlotTable.slots[i])-=frameDt;
                }  
            long sleepTime;
            // Pads the frame to 80 ms: a 30 ms frame sleeps 50 ms, while a frame of 80 ms or more
            // starts the next one at once.
            if ((sleepTime = 80 - this.lastFrameMillis) > 0L)
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }  
        } 
    }
    
    public static void exitApp() {
        // Clearing running ends the loop after its current iteration. The network is disconnected
        // before the MIDlet is destroyed, and any exception from destroy or notify is printed and
        // swallowed.
        running = false;
        NetworkClient.disconnect();
        try {
            JuiceMIDlet.inst.destroyApp(true);
            JuiceMIDlet.inst.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setFont(GraphicUtil.font);
        // gameState 1 draws only a white splash with centred title text and returns early,
        // skipping UI, modules and overlays.
        if (gameState == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawString("畅游山海", screenCenterX, 128, (Graphics.TOP | Graphics.HCENTER));
            return;
        } else {
            long renderStartTime = System.currentTimeMillis();
            // World drawing needs both the ready flag and a camera; otherwise only the UI and
            // overlays further down are drawn.
            if (GameController.ready && CameraManager.instance != null) {
                CameraManager config;
                if ((config = CameraManager.instance).entityManager != null && config.entityManager.layer != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    ScrollBuffer.drawBuffer(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Layers 0 to overlayLayerIndex are drawn before the sprites, and the second
                    // call starts at overlayLayerIndex + 1, so sprites sit between the two groups.
                    config.entityManager.drawLayer(g, CameraManager.cameraX, CameraManager.cameraY, 0, TileMap2.overlayLayerIndex);
                    g.setColor(15658734);
                    config.entityManager.beginFrame();
                    SpriteManager.paintEntities(g, CameraManager.cameraX, CameraManager.cameraY);
                    config.entityManager.drawLayer(g, CameraManager.cameraX, CameraManager.cameraY, TileMap2.overlayLayerIndex + 1, -1);
                    config.entityManager.endFrame();
                    // A view narrower than the screen gets black bars of half the difference on
                    // each side; a 600-wide view on a 640 screen gets 20 px bars.
                    if (CameraManager.viewWidth < screenWidth) {
                        g.setColor(0);
                        int surplusWidth = (screenWidth - CameraManager.viewWidth) / 2;
                        g.fillRect(0, 0, surplusWidth, screenHeight);
                        g.fillRect(screenWidth - surplusWidth, 0, surplusWidth, screenHeight);
                    } 
                    if (CameraManager.viewHeight < screenHeight) {
                        g.setColor(0);
                        int surplusHeight = (screenHeight - CameraManager.viewHeight) / 2;
                        g.fillRect(0, 0, screenWidth, surplusHeight);
                        g.fillRect(0, screenHeight - surplusHeight, screenWidth, surplusHeight);
                    } 
                } 
                // Platform 10 draws its own frame, minimap and status line; other platforms call
                // MiniMap once resources are ready.
                if (GameConfig.platform == 10) {
                    if (GameState.instance != null && ImageAsset.instance != null) {
                        if (GameResources.resourcesReady) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            // Before resources are ready, the picture set is clipped to the 125 by
                            // 35 strip at the top right (x 515 to 640).
                            g.setClip(515, 0, 125, 35);
                        }
                        GameResources.pictureSets[GameResources.currentPicture].paint(g, viewWidth >> 1, viewHeight >> 1, 20, false);
                        Sprite.renderer = null;
                        if (GameResources.resourcesReady) {
                            // minimap in the top-right corner, scrolled with the camera
                            ImageAsset r = ImageAsset.instance;
                            if (ImageAsset.image != null) {
                                // The minimap box is fixed at 117 by 83, 4 px from the right edge
                                // and 34 px from the top. On a 640-wide screen it ends at x 636
                                // and y 117.
                                r.defaultHeight = 83;
                                r.defaultWidth = 117;
                                int clipWidth = Math.min(r.defaultWidth, r.imageWidth);
                                int clipHeight = Math.min(r.defaultHeight, r.imageHeight);
                                int clipEndX = screenWidth - 4;
                                int clipStartX = clipEndX - clipWidth;
                                int clipStartY = 34;
                                int clipEndY = 34 + r.defaultHeight;
                                // The map image is at one-eighth scale, so camera and entity
                                // positions are shifted right by 3.
                                r.offsetX = clipStartX + (CameraManager.cameraX >> 3);
                                r.offsetY = clipStartY + (CameraManager.cameraY >> 3);
                                // Keeps the image's right and bottom edges from pulling inside the
                                // box. With a 200 px wide image the box starts at 519, and offsetX
                                // is raised to at least 636 - 200 = 436.
                                if (r.offsetX + r.imageWidth < clipEndX)
                                    r.offsetX = clipEndX - r.imageWidth;
                                if (r.offsetY + r.imageHeight < clipEndY)
                                    r.offsetY = clipEndY - r.imageHeight;
                                // An image smaller than the box is centred in it instead, and the
                                // clip starts at the image. An 80 px wide image gets offsetX 636 -
                                // 18 - 80 = 538.
                                if (r.imageWidth < r.defaultWidth) {
                                    r.offsetX = clipEndX - (r.defaultWidth - r.imageWidth) / 2 - r.imageWidth;
                                    clipStartX = r.offsetX;
                                } 
                                if (r.imageHeight < r.defaultHeight) {
                                    r.offsetY = clipEndY - (r.defaultHeight - r.imageHeight) / 2 - r.imageHeight;
                                    clipStartY = r.offsetY;
                                } 
                                g.setClip(clipStartX, clipStartY, clipWidth, clipHeight);
                                g.drawImage(ImageAsset.image, r.offsetX, r.offsetY, 20);
                                if (GameState.instance != null) {
                                    Enumeration entities = SpriteManager.sprites.elements();
                                    while (entities.hasMoreElements()) {
                                        Drawable entity = (Drawable)entities.nextElement();
                                        // The -1 centres the 3 px marker on the entity's scaled
                                        // position.
                                        int mmX = (entity.posX >> 3) + r.offsetX - 1;
                                        int mmY = (entity.posY >> 3) + r.offsetY - 1;
                                        g.setColor(0);
                                        // Only a break reaches the 4 by 4 fill after the switch,
                                        // and every continue skips it. So that fill is drawn only
                                        // for layer-1 team members, in blinking green or magenta,
                                        // and for layer 8, in white.
                                        switch (entity.layer) {
                                            case 1:
                                                g.setColor(0);
                                                g.drawRect(mmX, mmY, 3, 3);
                                                g.setColor(16711680);
                                                g.fillRect(mmX + 3 - 2, mmY + 3 - 2, 2, 2);
                                                // Non-members keep just the red-centred marker.
                                                // Members get an extra 5 by 5 outline plus the fill,
                                                // whose colour flips every 5 frames.
                                                if (TeamManager.teamMembers == null || !TeamManager.isMember(((Player)entity).objectId))
                                                    continue;
                                                g.drawRect(mmX - 1, mmY - 1, 5, 5);
                                                if (frameCounter % 10 < 5) {
                                                    g.setColor(65280);
                                                    break;
                                                } 
                                                g.setColor(16711935);
                                                break;
                                            case 2:
                                                g.drawRect(mmX, mmY, 3, 3);
                                                Summon partner;
                                                if ((partner = (Summon)entity).iconIndex >= 0)
                                                    IconRenderer.drawIcon(GameResources.frameImage, g, mmX, mmY, -1, UiScreen.ANCHOR_BOTTOM_LEFT, partner.iconIndex, true); 
                                                // The centre dot is light blue when the owner passes
                                                // GameState.isTargetType and red otherwise.
                                                if (GameState.isTargetType(partner.ownerId)) {
                                                    g.setColor(8947967);
                                                } else {
                                                    g.setColor(16711680);
                                                } 
                                                g.fillRect(mmX + 3 - 2, mmY + 3 - 2, 2, 2);
                                                continue;
                                            case 3:
                                                // Layer-3 entities appear only when showName is set.
                                                if (((TaskGroup)entity).showName) {
                                                    g.drawRect(mmX, mmY, 3, 3);
                                                    g.setColor(16766464);
                                                    g.fillRect(mmX + 3 - 2, mmY + 3 - 2, 2, 2);
                                                } 
                                                continue;
                                            case 4:
                                                g.drawRect(mmX, mmY, 6, 6);
                                                g.setColor(65280);
                                                g.fillRect(mmX + 1, mmY + 1, 5, 5);
                                                continue;
                                            case 8:
                                                g.drawRect(mmX - 1, mmY - 1, 5, 5);
                                                g.setColor(16777215);
                                                break;
                                            default:
                                                continue;
                                        } 
                                        g.fillRect(mmX + 3 - 3, mmY + 3 - 3, 4, 4);
                                    } 
                                } 
                                g.setClip(0, 0, screenWidth, screenHeight);
                            } 
                        }  
                        // Status-line anchors: on a 640 view, i is 520 and i2 is 578.
                        int i = viewWidth - 120;
                        int i2 = viewWidth - 62;
                        // frameCount drops once per paint, so the coordinate readout stays for
                        // that many painted frames after frameCount is set.
                        if (ImageAsset.frameCount > 0)
                            ImageAsset.frameCount--; 
                        g.setColor(16554754);
                        // The name is shown only when the player is not stepping, frameCount has
                        // run out and no path navigation is active. Otherwise posX and posY are
                        // shown, each shifted right by 4.
                        if (!GameState.stepping && ImageAsset.frameCount <= 0 && !PathNavigator.isActive()) {
                            g.drawString(GameState.instance.name, i2, 4, 17);
                        } else {
                            g.drawString(",", i2, 1, UiScreen.ANCHOR_CENTER);
                            g.drawString(String.valueOf(GameState.instance.posX >> 4), i2 - 4, 4, UiScreen.ANCHOR_RIGHT);
                            g.drawString(String.valueOf(GameState.instance.posY >> 4), i2 + 4, 4, UiScreen.ANCHOR_LEFT);
                        } 
                        if (GameResources.resourcesReady) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            IconRenderer.drawIcon(GameResources.frameImage, g, i + 15, ImageAsset.instance.defaultHeight + 35, -1, UiScreen.ANCHOR_LEFT, 30, true);
                            g.drawString(timeText, i + 40, ImageAsset.instance.defaultHeight + 34, 20);
                        } 
                    }
                } else if (GameResources.resourcesReady) {
                    MiniMap.drawMinimap(g);
                } 
                if (GameResources.magicModels != null && GameResources.magicModels[2] != null) {
                    // Animations 1 to 4 of magic model 2 advance once per paint, not once per
                    // logic update.
                    for (int i = 1; i < 5; i++)
                        GameResources.magicModels[2].animations[i].advance();
                } 
            } 
        } 
        // UI and modules draw on every frame except the splash, even when the world is not ready.
        UiManager.paint(g);
        ModuleManager.renderAll(g, CameraManager.cameraX, CameraManager.cameraY);
        Message message;
        // A non-null gameWorld message is drawn at screen centre, with message.id passed as the
        // colour to setColor and drawOutlinedString. When content is present, the sender moves up
        // half a line and the content goes one line below it.
        if ((message = CameraManager.gameWorld) != null) {
            g.setColor(message.id);
            short x = screenCenterX;
            int y = screenHeight / 2;
            if (message.content != null)
                y -= GraphicUtil.fontHeight / 2; 
            GraphicUtil.drawOutlinedString(g, message.sender, x, y, message.id, 0, (Graphics.BOTTOM | Graphics.HCENTER));
            if (message.content != null) {
                y += GraphicUtil.fontHeight;
                GraphicUtil.drawOutlinedString(g, message.content, x, y, message.id, 0, (Graphics.BOTTOM | Graphics.HCENTER));
            } 
        } 
        // progress bar of the running timer
        if (timerLimit > 0) {
            int barH = 3;
            g.setColor(0);
            // The bar is 80 px wide and centred horizontally at y 270. It is 3 px tall, or 5 px on
            // platform 10.
            int barX = screenWidth - 80 >> 1;
            switch (GameConfig.platform) {
                case 10:
                    barH = 5;
                    break;
            } 
            int barW = 80;
            int barY = 270;
            // The filled width is proportional: 160 ms elapsed of a 400 ms limit gives 80 × 160 /
            // 400 = 32 px.
            int width = barW * timerElapsed / timerLimit;
            g.setColor(1289983);
            g.drawRect(barX - 2, barY - 2, barW + 4, barH + 3);
            g.setColor(347493);
            g.drawRect(barX - 1, barY - 1, barW + 2, barH + 1);
            g.drawImage(GameResources.progressFrame0, barX - 2, barY - 2, 20);
            // The same frame image is drawn again at the right end with transform 2, which mirrors
            // it.
            g.drawRegion(GameResources.progressFrame0, 0, 0, GameResources.progressFrame0.getWidth(), GameResources.progressFrame0.getHeight(), 2, barX + barW, barY - 2, 20);
            int fillTileWidth = GameResources.progressFrame2.getWidth();
            // Clipping to the filled width lets the row of fill tiles show only up to the progress
            // point; only platform 10 draws those tiles.
            g.setClip(barX, barY, width, barH);
            switch (GameConfig.platform) {
                case 10:
                    for (int i3 = 0; i3 < barX + barW; i3 += fillTileWidth)
                        g.drawImage(GameResources.progressFrame2, i3, barY, 20); 
                    break;
            } 
            // The clip is reset to the view size, not the screen size.
            g.setClip(0, 0, viewWidth, viewHeight);
        } 
    }
    
    protected final void keyPressed(int keyCode) {
        // keyCode is made non-negative before mapping, so a negative device code maps the same as
        // its positive value.
        KeyState.setDown(KeyState.keyToIndex(Math.abs(keyCode)));
    }
    
    /**
     * Clears both bits of the key's pair; for example, index 3 clears bits 6 and 7 with 3L << 6.
     * Codes that map to a negative index are ignored.
     */
    protected final void keyReleased(int keyCode) {
        int idx;
        // each key occupies two bits in the mask
        if ((idx = KeyState.keyToIndex(Math.abs(keyCode))) >= 0)
            KeyState.downMask &= ~(3L << (idx << 1)); 
    }
    
    protected final void pointerPressed(int x, int y) {
        // A press only records its position here.
        touchX = x;
        touchY = y;
    }

    protected final void pointerDragged(int x, int y) {
        // Drags go straight to UiManager.
        UiManager.onPointer(x, y);
    }
    
    protected final void pointerReleased(int x, int y) {
        // A release left of x 120 and below y 242 clears every key state.
        if (x < 120 && y > 242)
            KeyState.clearAll(); 
    }
}
