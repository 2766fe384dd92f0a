package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

import nox.midlet.JuiceMIDlet;

// ============================================================
// UIChangeMap — Map transition/loading screen
// ============================================================
public final class ChangeMapScreen extends UiScreen implements ResponseHandler {

    // State machine states:
    // 1 = REQUEST_SEND (send door transfer request if needed)
    // 5 = WAITING_RESPONSE (waiting for server response)
    // 7 = LOADING_MAPDATA (check local cache for tile + collision data)
    // 10 = DOWNLOADING_MAP (sent request, waiting for download)
    // 12 = ERROR (map resource empty)
    // 13 = BUILDING_MAP (construct the map)
    // 15 = MAP_READY (map built, transition to game)
    // 18 = DONE (exit)
    // 28 = FAILED (wait for a key, then exit)
    private byte state = 1;

    /**
     * Text drawn under the loading animation; paintScreen rewrites it every frame from the state,
     * so it only persists as set elsewhere in the failed state 28.
     */
    private String message = "";

    /**
     * Vertical position passed to the progress bar; fixed once in onEnter from the platform.
     */
    private int bottomY;

    // Static fields for screen communication
    public static String hintLine1 = "";
    /**
     * Filled from a 311 response and never cleared here, so hints from one transfer still show on
     * later loading screens until the next 311 with hint lines arrives.
     */
    public static String hintLine2 = "";

    // Private map filename for tile data lookup
    private String mapFile;

    /**
     * Called when screen loses focus.
     */
    public final void onExit() {
        // Unregister from 311
        EventBus.removeListener((short) 311, this);

        // The instance may be null here, so the guard is needed before releasing it.
        if (GameState.instance != null)
        {
            GameState.instance.resume();
        }
    }

    /**
     * Command callback — no-op for loading screen.
     */
    public final void onKey(int keyStates)
    {
        // Empty implementation
    }

    /**
     * Per-frame rendering — loading screen with progress.
     */
    public final void paintScreen(Graphics graphics)
    {
        // Fill screen with black background
        graphics.setColor(0);
        int displayW = MainGameCanvas.screenWidth;
        int displayH = MainGameCanvas.screenHeight;
        graphics.fillRect(0, 0, displayW, displayH);

        // Draw loading animation sprite
        {
            AnimModel model = GameResources.loadingBModel;
            Animation anim = model.animations[0];

            // The animation x position is hard-coded per platform value rather than derived from
            // the screen width.
            if (GameConfig.platform == 10) {
                anim.draw(graphics, 308, 100, 0, false);
            } else if (GameConfig.platform == 20) {
                anim.draw(graphics, 158, 100, 0, false);
            } else {
                anim.draw(graphics, 129, 100, 0, false);
            }
            // Advancing the frame inside paint ties the animation speed to the repaint rate.
            anim.advance();
        }

        // Progress percentages rise with the state: 10 while requesting, 30 while checking the
        // cache, 50 while downloading, 60 while building and 100 when ready or failed.
        int progress;
        switch (state)
        {
            case 1:     // REQUEST_SEND
            case 5:     // WAITING_RESPONSE
                message = "正在请求传送";
                progress = 10;
                break;

            case 7:     // LOADING_MAPDATA
                message = "正在检查地图资源";
                progress = 30;
                break;

            case 10:    // DOWNLOADING_MAP
                message = "正在下载地图";
                progress = 50;
                break;

            case 13:    // BUILDING_MAP
                message = "正在构建地图";
                progress = 60;
                break;

            case 15:    // MAP_READY
                message = "正在进入场景";
                progress = 100;
                break;

            // In the failed state the text set by onMessage or by a build error stays unless a
            // pending canvas message overrides it.
            case 28:
                // Show pending message if any
                if (MainGameCanvas.pendingMessage != null)
                {
                    message = MainGameCanvas.pendingMessage;
                }
                progress = 100;
                break;

            // Unlisted states, for example 12 or 18, show the state number with a 99% bar.
            default:
                // Default — show state number
                message = "本界面状态:";
                StringBuffer buf = new StringBuffer();
                buf.append(message);
                buf.append(state);
                message = buf.toString();
                progress = 99;
                break;
        }

        // Draw status message text
        String displayMsg = message;
        graphics.setColor(16777215);
        int msgX = MainGameCanvas.screenWidth / 2;
        // Base text y of 200 becomes 220 on platform 10 and 130 on platform 20.
        int msgY = 200;
        switch (GameConfig.platform) {
        case 10:
            msgY += 20;
            break;
        case 20:
            msgY -= 70;
            break;
        default:
            break;
        }
        graphics.drawString(displayMsg, msgX, msgY, ANCHOR_CENTER);

        // Draw hint lines (yellow text)
        if (hintLine1 != null)
        {
            graphics.setColor(16776960);
            // This shifts msgY by 40 before the first hint is drawn one line height further down,
            // so each hint line sits one line height below the one before it.
            msgY += 40;
            int hintY = msgY + getLineHeight();
            graphics.drawString(hintLine1, msgX, hintY, ANCHOR_CENTER);
            hintY += getLineHeight();
            graphics.drawString(hintLine2, msgX, hintY, ANCHOR_CENTER);
        }

        // Draw progress bar
        SplashScreen.paintProgress(graphics, MainGameCanvas.screenCenterX, MainGameCanvas.screenHeight, bottomY, progress);
    }

    /**
     * Screen entry — set tag, reset state, register listener.
     */
    public final void onEnter()
    {
        // The tag identifies this screen as "UIChangeMap", the name used in its own log line.
        tag = "UIChangeMap";

        // state = 0
        BattleReportScreen.state = 0;

        // Register for 311
        EventBus.addListener((short) 311, this);

        // Set bottomY based on platform
        switch (GameConfig.platform) {
        case 10:
        {
            // On platform 10 the bar sits at 258; every other platform uses 220.
            bottomY = 218 + 40;
            break;
        }
        default:
            bottomY = 220;
        }
    }

    /**
     * Main update — loading state machine.
     */
    public final void onUpdate()
    {
        // Check if map resources are available
        if (CameraManager.tileData != null && CameraManager.mapData != null)
        {
            // If tile data is empty (length 0), mark error state
            if (CameraManager.tileData.length == 0)
            {
                // An empty tile array counts as a missing map resource. Nulling it makes sure this
                // branch only fires once per download.
                state = 12;
                CameraManager.tileData = null;
            }
            else
            {
                // This check runs before the switch on every frame, so once both resources arrive
                // it overrides the state, even the waiting or downloading ones.
                state = 13;
            }
        }

        switch (state)
        {
            // ====== State 0: Should not occur ======
            case 0:
                System.out.println("UIChangeMap.update() this should not occur.");
                // hide() sends the post-transfer packets unless the state is 28, so even this
                // unexpected path leaves the player's map reset.
                hide();
                break;

            // ====== State 1: REQUEST_SEND ======
            case 1:
            {
                // Map already known or no door: go check local cache
                if (GameState.instance.mapId > 0 || DoorEntity.activeDoor == null)
                {
                    // A positive mapId means the destination is already known, so the door request
                    // is skipped.
                    state = 7;
                }
                else
                {
                    // Send door transition request to server
                    PacketWriter pkt = PacketWriter.obtain((short) 310);
                    pkt.writeInt(DoorEntity.activeDoor.objectId);
                    NetworkClient.queuePacket(pkt);
                    // This stays in state 5 until onMessage handles a 311 reply and moves to 7, 15
                    // or 28.
                    state = 5;    // WAITING_RESPONSE
                }
                break;
            }

            // ====== State 7: LOADING_MAPDATA ======
            case 7:
            {
                // Generate map file identifier: "{mapId >> 8}.mz"
                int mapId = GameState.instance.mapId;
                // The tile file is keyed by the high bits of the map id, so for example mapId
                // 0x0203 reads "2.mz". Maps that share a zone share one tile file, and the low 8
                // bits pick the layer when the map is built.
                int zoneId = mapId >> 8;
                String mapFile = String.valueOf(zoneId).concat(".mz");
                this.mapFile = mapFile;

                // Load tile data from cache
                byte[] tileData;
                // This field is a different object from the local mapFile declared just above; the
                // field is what later code can see.
                tileData = ResourceLoader.mapCache.get(this.mapFile);
                if (tileData != null)
                {
                    CameraManager.tileData = tileData;
                }
                else
                {
                    this.mapFile = null;
                    CameraManager.tileData = null;

                    // Tile data not in cache — request it from server
                    state = 10;
                    // Command 73 with type 1 asks for tile data and type 4 asks for collision
                    // data. Both use the full map id, while the cache file for tiles uses only the
                    // zone.
                    PacketWriter pkt = PacketWriter.obtain((short) 73);
                    pkt.writeByte(1);    // data type: tile data
                    pkt.writeInt(GameState.instance.mapId);
                    NetworkClient.queuePacket(pkt);
                }

                // Load collision data: "{mapId}.mp"
                StringBuffer collBuf = new StringBuffer();
                // Collision data is cached by the full map id, for example "515.mp" for 0x0203.
                collBuf.append(GameState.instance.mapId);
                collBuf.append(".mp");
                String collFile = collBuf.toString();

                byte[] collData = ResourceLoader.mapCache.get(collFile);
                if (collData != null)
                {
                    CameraManager.mapData = collData;
                }
                else
                {
                    // Collision data not in cache — request it
                    CameraManager.mapData = null;

                    PacketWriter pkt = PacketWriter.obtain((short) 73);
                    pkt.writeByte(4);    // data type: collision data
                    pkt.writeInt(GameState.instance.mapId);
                    NetworkClient.queuePacket(pkt);
                }
                break;
            }

            // ====== State 12: ERROR (resource empty) ======
            case 12:
            {
                // Show error message: "map resource missing"
                String errorMsg = "呀！此路被魔族毁掉了，赶紧通知GM大神，让ta为您修复一下吧~";

                // Show UI dialog
                UiManager.openSimplePopup(errorMsg);

                // Reset game and exit
                GameController.resetState();
                // hide() here still reports the transfer and resets mapId, because the state is 12
                // and not 28.
                hide();
                break;
            }

            // ====== State 13: BUILDING_MAP ======
            case 13:
            {
                // The tile data can be null on this path only if a previous build already consumed
                // it.
                if (CameraManager.tileData != null)
                {
                    // Apply pending spawn position
                    if (GameState.instance.destX0 > 0)
                    {
                        // A pending spawn is applied only when pendingX is positive, and both
                        // pending values are reset to -1 so a rebuild does not apply them again.
                        GameState.instance.posX = GameState.instance.destX0;
                        GameState.instance.posY = GameState.instance.destY0;

                        GameState.instance.destY0 = -1;
                        GameState.instance.destX0 = -1;

                        GameState.instance.lastSentX = GameState.instance.posX;
                        GameState.instance.lastSentY = GameState.instance.posY;
                    }

                    // Decompress tile data
                    byte[] mapData = null;
                    try
                    {
                        mapData = MapDecoder.decode(CameraManager.tileData);
                    }
                    catch (OutOfMemoryError e1)
                    {
                        // Out of memory while decoding is reported to the server and then the app
                        // ends. The break leaves the state at 13 and skips the remaining build
                        // steps.
                        NetworkClient.sendClientLog("OOME:" + System.getProperty("microedition.platform"));
                        NetworkClient.queuePacket(PacketWriter.obtain((short) 150));

                        JuiceMIDlet.showAlert(new Alert("对不起", "内存不足。", null, AlertType.ALARM));
                        JuiceMIDlet.inst.notifyDestroyed();
                        break;
                    }
                    catch (Throwable e2)
                    {
                        // Any other decode failure also ends the app, and records the packed
                        // length for diagnosis.
                        NetworkClient.sendClientLog(e2.toString() + " packedMapBytesLen " + CameraManager.tileData.length);
                        JuiceMIDlet.showAlert(new Alert("对不起","地图出错，请在登录界面进行《修复游戏》后再试。", null, AlertType.ALARM));
                        JuiceMIDlet.inst.notifyDestroyed();

                        // The cleared tile data and state 28 matter only if the app keeps running
                        // after notifyDestroyed.
                        CameraManager.tileData = null;
                        state = 28;    // FAILED
                        break;
                    }

                    // If decode returns null, no tile map is built, but the flow still goes on to
                    // state 15.
                    if (mapData != null)
                    {
                        InputStream inputStream;
                        inputStream = new ByteArrayInputStream(mapData);
                        try
                        {
                            // Create TileMap2 entity manager
                            CameraManager cw = CameraManager.instance;

                            // Release old map
                            cw.entityManager.release();

                            // Create new map
                            TileMap2 tileMap = new TileMap2();
                            tileMap.load(inputStream);
                            cw.entityManager = tileMap;

                            // Reset buffer positions
                            ScrollBuffer.lastTileY = -32768;

                            ScrollBuffer.ensureBuffer();

                            // Set active layer
                            int layerIdx = GameState.instance.mapId & 0xFF;

                            if (layerIdx >= 0 && layerIdx < cw.entityManager.layers.length)
                            {
                                // set active layer
                                cw.entityManager.layer = cw.entityManager.layers[layerIdx];

                                // Set viewport dimensions
                                CameraManager.viewWidth = cw.entityManager.layer.mapId;
                                CameraManager.viewHeight = cw.entityManager.layer.width;

                                // Load map objects
                                cw.entityManager.loadMapObjects();

                                // Update camera
                                ScrollBuffer.resetTiles();

                                CameraManager.updateCamera();
                            }

                            // Clear old sprites and re-add player
                            SpriteManager.sprites.clear();
                            SpriteManager.addSprite(GameState.instance);
                            GameResources.clearCache();

                            // Platform-dependent code
                            switch (GameConfig.platform)
                            {
                                case 10:    // re-add current effect
                                {
                                    SpriteManager.sprites.put(new Integer(AnimatedEffect.instance.effectId), AnimatedEffect.instance);
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }

                            // Clean up temporary data
                            CameraManager.tileData = null;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // A build failure shows this text in state 28 and waits for the cancel
                            // key. hide() then skips the server report.
                            MainGameCanvas.pendingMessage = "构建地图出错。";
                            CameraManager.tileData = null;
                            state = 28;
                        }

                        // Close the ByteArrayInputStream
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException ioe) {}
                    }
                }

                // If map layout data loaded successfully
                if (CameraManager.mapData != null)
                {
                    // This rebuilds the map image once collision data exists.
                    switch (GameConfig.platform) {
                    case 10:
                    {
                        ImageAsset.image = null;
                        if (ImageAsset.instance == null) {
                            ImageAsset.instance = new ImageAsset();
                        }
                        ImageAsset.loadImage();
                        break;
                    }

                    default:
                    {
                        MiniMap.loadMapImage();
                    }

                    }
                }

                // Reset game controller flags
                GameController.resetFlags();

                // Transition to next state
                if (state != 28)
                {
                    state = 15;
                }
                break;
            }
            // End case 13

            // ====== State 15/18: MAP_READY / DONE ======
            case 15:
            case 18:
                hide();
                break;

            // ====== State 28: FAILED ======
            case 28:
                // Wait for CANCEL key
                if (isCancelPressed())
                {
                    state = 18;
                }
                break;
        }

        // Clear input state
        KeyState.clearAll();
    }

    /**
     * Close the loading screen.
     */
    @Override
    public final void hide()
    {
        // Unregister from 311
        EventBus.removeListener((short) 311, this);

        // Skip if state is failed
        if (state != 28)
        {
            // Report player id and screen size to the server
            PacketWriter pkt = PacketWriter.obtain((short) 16);
            pkt.writeInt(GameState.instance.objectId);
            pkt.writeShort(MainGameCanvas.screenWidth);
            pkt.writeShort(MainGameCanvas.screenHeight);
            NetworkClient.queuePacket(pkt);

            // Reset player state for new map
            GameState.instance.mapTitle = GameState.instance.mapName;
            GameState.instance.previousMapId = GameState.instance.mapId;
            // Setting mapId to -1 makes the next transfer ask the server, since state 1 only skips
            // the request when mapId is positive.
            GameState.instance.mapId = -1;

            GameState.instance.resume();

            PacketWriter vipPkt = PacketWriter.obtain((short) 314);
            NetworkClient.queuePacket(vipPkt);
        }

        // Call parent hide
        super.hide();
    }

    /**
     * Receive scene transfer response from server.
     */
    @Override
    public final void onMessage(Packet pkt)
    {
        switch (pkt.type)
        {
            case 311:
            {
                // Read map ID from packet
                int mapId = pkt.readInt();
                // A negative map id means the transfer was refused and an error text follows.
                if (mapId < 0)
                {
                    // Read error message
                    String errorMsg = pkt.readString();
                    message = "传送失败，任意键返回行走界面";
                    state = 28;
                    MessageBox mb = UiManager.openCallbackPopup(
                            errorMsg,
                            (short) 0, null, null, false);
                    // A refused transfer gets a popup that cannot be cancelled, and the door's
                    // in-range flag is reset so it does not fire again straight away.
                    mb.cancelable = false;

                    // Clear key state
                    KeyState.pressMask = 0;
                    KeyState.downMask = 0;

                    // Reset door trigger
                    DoorEntity.activeDoor.inRange = false;
                    GameController.resetFlags();

                    // hide() is called while the state is 28, so no transfer report or mapId reset
                    // is sent.
                    hide();
                    return;
                }

                // Read additional scene data
                String mapName = pkt.readString();
                short targetX = pkt.readShort();
                short targetY = pkt.readShort();

                // If map matches previous map
                if (mapId == GameState.instance.previousMapId)
                {
                    // Local scene transfer
                    GameState.instance.mapId = mapId;
                    GameState.instance.posX = targetX;
                    GameState.instance.posY = targetY;

                    ScrollBuffer.resetTiles();
                    CameraManager.updateCamera();
                    GameController.resetFlags();

                    state = 15;    // MAP_READY
                    return;
                }

                // Set pending transfer position
                GameState.instance.mapId = (short) mapId;
                GameState.instance.mapName = mapName;
                GameState.instance.destX0 = targetX;
                GameState.instance.destY0 = targetY;

                // Read hint text (2 lines)
                hintLine1 = pkt.readString();
                hintLine2 = pkt.readString();

                // Request map data
                state = 7;    // LOAD_MAPDATA
                break;
            }

            default:
                break;
        }
    }


    @Override
    public boolean handleTouch(int button, int param) {
        return false;
    }
}
