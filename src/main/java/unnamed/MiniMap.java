/*
 * Draws the corner minimap and the status text near it from static state. loadMapImage decodes
 * CameraManager.mapData into a shared image and creates the single instance, which drawMinimap
 * needs before it draws anything. Each drawMinimap call scrolls the image with the camera at
 * one-eighth scale and clips it to a window of at most 70 by 70 pixels near the top-right corner.
 * It then marks sprites by layer and paints the frame picture, either health figures or the map
 * title, and the time text. A positive messageTimer is counted down once per call and keeps the
 * health figures shown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap {
    public static boolean mapVisible;
    /**
     * Size of the minimap window; an image smaller than this on either axis is centred in it.
     */
    private int mapWidth;
    private int mapHeight;
    private static Image mapImage;
    private int imageWidth;
    private int imageHeight;
    private int offsetX;
    private int offsetY;
    /**
     * Draw calls left during which the health figures replace the map title.
     */
    public static int messageTimer = 0;
    private static MiniMap instance;

    public MiniMap() {
        mapWidth = 70;
        mapHeight = 70;
    }

    public static void loadMapImage() {
        // The old image is dropped first. Missing or empty mapData therefore leaves no image, and
        // drawMinimap then skips the map but still draws the frame and text.
        mapImage = null;
        if (instance == null) {
            instance = new MiniMap();
        }
        if (mapImage == null && CameraManager.mapData != null
                && CameraManager.mapData.length != 0) {
            // A decoding failure leaves mapImage null, with the same result as having no map data.
            try {
                InputStream is;
                mapImage = Image.createImage(
                        is = new ByteArrayInputStream(
                                CameraManager.mapData));
                is.close();
                instance.imageWidth = mapImage.getWidth();
                instance.imageHeight = mapImage.getHeight();
            } catch (Exception ex) {
                // Error loading map image, ignore
            }
        }
    }

    public static void drawMinimap(Graphics g) {
        // Nothing is drawn without a game state or an earlier loadMapImage call.
        if (GameState.instance == null
                || instance == null) {
            return;
        }

        MiniMap miniMap = instance;

        if (mapImage != null) {
            // The visible area is the smaller of the 70-pixel window and the image on each axis.
            int visW = Math.min(miniMap.mapWidth,
                    miniMap.imageWidth);
            int visH = Math.min(miniMap.mapHeight,
                    miniMap.imageHeight);
            int clipY = 21;
            int clipX = MainGameCanvas.screenWidth - 5;
            // Bottom edge of the window: 21 + 70 + 1 = 92.
            int bottomY = 21 + miniMap.mapHeight + 1;
            int leftEdge = clipX - visW;

            // Camera coordinates are shifted right by 3, a 1/8 scale. The sprite dots use the same
            // scale, so they line up with the map image.
            miniMap.offsetX = (CameraManager.cameraX >> 3)
                    + leftEdge;
            miniMap.offsetY = (CameraManager.cameraY >> 3)
                    + 21;

            // These two checks keep the image's right and bottom edges from moving inside the
            // window.
            if (miniMap.offsetX + miniMap.imageWidth < clipX) {
                miniMap.offsetX = clipX - miniMap.imageWidth;
            }
            if (miniMap.offsetY + miniMap.imageHeight < bottomY) {
                miniMap.offsetY = bottomY - miniMap.imageHeight;
            }
            // A narrower image is centred in the 70-pixel area, and the clip starts at its left
            // edge. For a 50-pixel image, offsetX = clipX - 10 - 50, so the image spans clipX - 60
            // to clipX - 10.
            if (miniMap.imageWidth < miniMap.mapWidth) {
                miniMap.offsetX = clipX
                        - (miniMap.mapWidth - miniMap.imageWidth) / 2
                        - miniMap.imageWidth;
                leftEdge = miniMap.offsetX;
            }
            // Vertical centring works the same way: a 40-pixel image gets offsetY = 92 - 15 - 40 =
            // 37, and the clip starts at y 37.
            if (miniMap.imageHeight < miniMap.mapHeight) {
                miniMap.offsetY = bottomY
                        - (miniMap.mapHeight
                                - miniMap.imageHeight) / 2
                        - miniMap.imageHeight;
                clipY = miniMap.offsetY;
            }

            g.setClip(leftEdge, clipY, visW, visH + 1);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets give the image's top-left
            // corner.
            g.drawImage(mapImage,
                    miniMap.offsetX, miniMap.offsetY, 20);

            // Draw entity dots on minimap for each sprite
            if (GameState.instance != null) {
                Enumeration gEnum =
                        SpriteManager.sprites.elements();
                while (gEnum.hasMoreElements()) {
                    Drawable sprite =
                            (Drawable) gEnum.nextElement();
                    int dotX = (sprite.posX >> 3)
                            + miniMap.offsetX - 1;
                    int dotY = (sprite.posY >> 3)
                            + miniMap.offsetY - 1;
                    g.setColor(0);
                    // Cases that break get the 4-by-4 fill after the switch, in the colour last
                    // set. Cases that continue have drawn their own marker or draw nothing.
                    switch (sprite.layer) {
                        // Layer 1 sprites are cast to Player, and each gets a red dot. Team
                        // members also get an outer square and a fill that flips between green and
                        // magenta every 5 frames.
                        case 1:
                            g.setColor(0);
                            g.drawRect(dotX, dotY, 3, 3);
                            g.setColor(0xff0000);
                            g.fillRect(dotX + 3 - 2,
                                    dotY + 3 - 2, 2, 2);
                            if (TeamManager.teamMembers != null
                                    && TeamManager.isMember(
                                            ((Player) sprite).objectId)) {
                                g.drawRect(dotX - 1, dotY - 1, 5, 5);
                                if (MainGameCanvas.frameCounter
                                        % 10 < 5) {
                                    g.setColor(0x00FF00);
                                } else {
                                    g.setColor(0xFF00FF);
                                }
                            } else {
                                continue;
                            }
                            break;
                        // Layer 2 sprites are cast to Summon and drawn only while hp is above 0.
                        // The dot is light blue when GameState.isTargetType accepts their ownerId
                        // and red otherwise.
                        case 2:
                            Summon taskSlot =
                                    (Summon) sprite;
                            if (taskSlot.hp > 0) {
                                g.drawRect(dotX, dotY, 3, 3);
                                if (taskSlot.iconIndex >= 0) {
                                    IconRenderer.drawIcon(
                                            GameResources.iconSetId, g,
                                            dotX, dotY, -1,
                                            UiScreen.ANCHOR_BOTTOM_LEFT,
                                            taskSlot.iconIndex,
                                            true);
                                }
                                if (GameState.isTargetType(
                                        taskSlot.ownerId)) {
                                    g.setColor(0x8888FF);
                                } else {
                                    g.setColor(0xff0000);
                                }
                                g.fillRect(dotX + 3 - 2,
                                        dotY + 3 - 2, 2, 2);
                            }
                            continue;
                        case 3:
                            if (((TaskGroup) sprite).showName) {
                                g.drawRect(dotX, dotY, 3, 3);
                                g.setColor(0xFFD600);
                                g.fillRect(dotX + 3 - 2,
                                        dotY + 3 - 2, 2, 2);
                            }
                            continue;
                        case 4:
                            g.drawRect(dotX, dotY, 6, 6);
                            g.setColor(0x00FF00);
                            g.fillRect(dotX + 1, dotY + 1, 5, 5);
                            continue;
                        // Layer 8 gets a 5-by-5 outline and a white fill; any layer not listed is
                        // not drawn.
                        case 8:
                            g.drawRect(dotX - 1, dotY - 1, 5, 5);
                            g.setColor(0xFFFFFF);
                            break;
                        default:
                            continue;
                    }
                    g.fillRect(dotX + 3 - 3, dotY + 3 - 3, 4, 4);
                }
            }

            g.setClip(0, 0, MainGameCanvas.viewWidth,
                    MainGameCanvas.viewHeight);
        }

        // Minimap frame
        g.setClip(0, 0, MainGameCanvas.viewWidth,
                MainGameCanvas.viewHeight);
        GameResources.pictureSets[
                GameResources.pictureSetIndex].paint(g,
                MainGameCanvas.screenCenterX,
                MainGameCanvas.viewHeight >> 1,
                20, false);

        // The text is clipped to a box at x 160, 70 pixels wide and 100 tall.
        g.setClip(160, 0, instance.mapWidth,
                instance.mapHeight + 30);
        int center = MainGameCanvas.viewWidth - 40;
        // The countdown runs on every call, whether or not the health figures are shown.
        if (messageTimer > 0) {
            messageTimer--;
        }
        // While stepping, navigating or counting down, the figures hp and maxHp are each shifted
        // right by 4 and drawn on either side of a comma; hp 1600 prints as 100.
        if (GameState.stepping || messageTimer > 0
                || PathNavigator.isActive()) {
            GraphicUtil.drawOutlinedString(g, ",", center, 1,
                    0xFC9B02, 0, UiScreen.ANCHOR_CENTER);
            GraphicUtil.drawOutlinedString(g,
                    String.valueOf(GameState.instance.hp >> 4),
                    center - 3, 1, 0xFC9B02, 0,
                    UiScreen.ANCHOR_RIGHT);
            GraphicUtil.drawOutlinedString(g,
                    String.valueOf(GameState.instance.maxHp >> 4),
                    center + 3, 1, 0xFC9B02, 0,
                    UiScreen.ANCHOR_LEFT);
        } else {
            GraphicUtil.drawOutlinedString(g,
                    GameState.instance.mapTitle, center, 1,
                    0xFC9B02, 0, UiScreen.ANCHOR_CENTER);
        }
        g.setClip(0, 0, MainGameCanvas.viewWidth,
                MainGameCanvas.viewHeight);
        // Icon 30 is right-anchored and timeText left-anchored at the same x, 50 pixels from the
        // right edge, so the two sit side by side.
        IconRenderer.drawIcon(GameResources.iconSetId, g,
                MainGameCanvas.screenWidth - 50,
                87, -1,
                UiScreen.ANCHOR_BOTTOM_RIGHT, 30, true);
        GraphicUtil.drawOutlinedString(g,
                MainGameCanvas.timeText,
                MainGameCanvas.screenWidth - 50,
                91, 0xFC9B02, 0,
                UiScreen.ANCHOR_BOTTOM_LEFT);
    }
}
