/*
 * Layout and chat state live in static fields shared by static entry points: add methods fill the
 * queues, paint methods draw them, and onEnter must run first so the widths, heights and y
 * positions they use are set. onUpdate polls keys, sends target actions through performAction, and
 * drops chat lines whose timer slot has run out. The group menu's choices come back through onKey.
 * The flower count form comes back through commandAction, with the target id kept in
 * pendingTargetId between them. EventBus delivers packet types 312 and 1320 to onMessage between
 * onEnter's registration and onExit's removal.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nox.midlet.JuiceMIDlet;

/*
 * In-game HUD screen: minimap, target actions, the chat log with timed lines
 * and the scrolling system message ticker.
 */
public final class ChatPanel extends UiScreen implements ResponseHandler, CommandListener
{
    /**
     * y of the bottom text line, one line height above the view's bottom; textY and chatStartY are
     * placed relative to it.
     */
    private static int baseY;
    private static int viewWidth;
    private int viewHeight;
    /**
     * Current left x of the system message ticker; it drops 3 px per paint and returns to
     * viewWidth whenever the ticker is empty.
     */
    private static int scrollX;
    public static int textY;
    private static String messagePrefix = "/Y0xff0000[\u7cfb]y/";
    private static Vector systemMessages = new Vector();
    /**
     * chatMessages, chatColors and chatTimers are parallel: index i of each belongs to the same
     * line, so every add or remove must touch all three.
     */
    private static Vector chatMessages = new Vector();
    private static Vector chatColors = new Vector();
    private static int chatStartY;
    private static byte maxLines = 4;
    private static int chatHeight;
    private static int chatTotalHeight;
    private static Vector chatTimers = new Vector();
    /**
     * Four fixed bubble slots, created lazily in addBubble and indexed 0 to 3.
     */
    private static MessageBubble[] chatBubbles = new MessageBubble[4];
    public static ChatPanel instance;
    private int pendingTargetId;
    /**
     * Bits 1, 2 and 4 choose which extra icons paintScreen draws; onMessage sets and clears them
     * from packet 1320.
     */
    public static byte menuFlags;

    /**
     * The constructor also stores itself in instance, so this returns the most recently built
     * panel, not only the lazily created one.
     */
    public static ChatPanel getInstance()
    {
        if(instance == null) {
            instance = new ChatPanel(true);
        }
        return instance;
    }

    public ChatPanel(boolean flag)
    {
        dirty = true;
        instance = this;
    }

    public final void onExit()
    {
        // Removes the two listeners onEnter adds, so packets stop reaching a panel that is no
        // longer shown.
        EventBus.removeListener((short)312, this);
        EventBus.removeListener((short)1320, this);
    }

    public final void paintScreen(Graphics g)
    {
        if(GameState.instance == null) {
            return;
        }

        g.setColor(0xff);
        // Everything below is drawn only on platform 10; other platforms get no minimap, icons or
        // target banner from this method.
        switch(GameConfig.platform) {
        case 10: 
            if(ImageAsset.loaded) {
                // The minimap is centred horizontally (anchor 17 is HCENTER|TOP) at a quarter of
                // the view height; world positions shrink by 8, so world (160, 80) lands 20 px
                // right and 10 px below the map's top-left corner.
                int mapLeft = (MainGameCanvas.viewWidth >> 1) - (ImageAsset.image.getWidth() >> 1);
                int mapTop = MainGameCanvas.viewHeight >> 2;
                int playerGridX = GameState.instance.posX / 8;
                int playerGridY = GameState.instance.posY / 8;
                g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
                g.drawImage(ImageAsset.image, MainGameCanvas.viewWidth >> 1, mapTop, 17);

                int mapW = ImageAsset.image.getWidth();
                int mapH = ImageAsset.image.getHeight();
                g.setColor(0);
                int sx;
                g.drawLine(mapLeft + 2, mapTop - 4, mapLeft + mapW - 2, mapTop - 4);
                g.drawLine(mapLeft + 2, mapTop + mapH + 4, mapLeft + mapW - 2, mapTop + mapH + 4);

                g.drawRect(mapLeft - 2, mapTop - 2, mapW + 4, mapH + 4);
                g.drawRect(mapLeft, mapTop, mapW, mapH);
                g.setColor(0xe7ff);
                g.drawRect(mapLeft - 1, mapTop - 3, mapW + 2, mapH + 6);
                g.setColor(0x13aeff);
                g.drawLine(mapLeft - 1, mapTop - 1, mapLeft + mapW, mapTop - 1);
                g.drawLine(mapLeft - 1, mapTop + mapH + 1, mapLeft + mapW, mapTop + mapH + 1);
                g.setColor(0);
                // Dashes 2 px long every 5 px along the two inner rules, drawn over the blue
                // lines.
                for(sx = mapLeft + 2; sx < mapLeft + mapW; sx += 5) {
                    g.drawLine(sx, mapTop - 1, sx + 1, mapTop - 1);
                    g.drawLine(sx, mapTop + mapH + 1, sx + 1, mapTop + mapH + 1);
                }

                Image borderImg = GameResources.uiModel.images[0].getFrame(33);
                if(borderImg != null) {
                    GraphicUtil.drawFrameCorners(g, borderImg, mapLeft - 3, mapTop - 5, mapW + 7, mapH + 11);
                    // The clip is reset after the frame corners are drawn so that the sprite
                    // markers below are not cut off.
                    g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
                }

                Drawable sprite;
                int miniX, miniY;
                for(Enumeration spriteEnum = SpriteManager.sprites.elements(); spriteEnum.hasMoreElements();) {
                    sprite = (Drawable)spriteEnum.nextElement();
                    miniX = (sprite.posX >> 3) + mapLeft - 1;
                    miniY = (sprite.posY >> 3) + mapTop - 1;

                    // Layer 8 draws a black 7x7 square at the player's grid position and a white
                    // 5x5 square at this sprite's position; it then skips the layer 4 check.
                    if(sprite.layer == 8) {
                        g.setColor(0);
                        g.fillRect(playerGridX + mapLeft - 1, playerGridY + mapTop - 1, 7, 7);
                        g.setColor(0xffffff);
                        g.fillRect(miniX + 3 - 2, miniY + 3 - 2, 5, 5);
                        continue;
                    }
                    // Layer 4 sprites get a 4x4 green dot with a 1 px black border; other layers
                    // are not drawn.
                    if(sprite.layer == 4) {
                        g.setColor(0);
                        g.fillRect(miniX - 1, miniY - 1, 6, 6);
                        g.setColor(0xff00);
                        g.fillRect(miniX, miniY, 4, 4);
                    }
                }

            }
            // resourcesReady also acts as a switch for these extra icons, since handleTouch flips
            // it.
            if(GameResources.resourcesReady) {
                if((menuFlags & 1) == 1) {
                    Animation anim = GameResources.getAnimation(GameResources.effectAnimId);
                    anim.draw(g, getWidth2() - 110, 0xa5, 0x18, false);
                    anim.advance();
                }
                if((menuFlags & 2) == 2) {
                    IconRenderer.drawIcon(GameResources.badgeIcon, g, getWidth2() - 70, 0x93, -1, 0x18, 0x34, true);
                }
                if((menuFlags & 4) == 4) {
                    IconRenderer.drawIcon(GameResources.badgeIcon, g, getWidth2() - 45, 0x93, -1, 0x18, 0x33, true);
                }
            }
            HudRenderer.drawPlayerBars(g);
            BuffListScreen.tickAndDraw(g, 50, 45);
            if(GameState.selectedTarget != null) {
                HudRenderer.drawBanner(g);
                int actionType = 1;
                // Icon 1 or icon 4 is chosen by the same isTargetType test that performAction uses
                // to pick between a menu or interaction and a skill cast.
                if(GameState.isTargetType(GameState.selectedTarget.ownerId)) {
                    actionType = 4;
                }
                Sprite sprite = GameResources.uiModel.bones[DialogWindow.FRAME_9];
                sprite.paint(g, MainGameCanvas.viewWidth - 4, 0xa0, 0x18, true);
                if(actionType == 1) {
                    IconRenderer.drawIcon(GameResources.bannerIcon, g, MainGameCanvas.viewWidth, 0xa3, -1, 0x18, 1, true);
                } else {
                    IconRenderer.drawIcon(GameResources.bannerIcon, g, MainGameCanvas.viewWidth, 0xa5, -1, 0x18, 4, true);
                }
            }
            break;
        }

        switch(GameConfig.platform) {
        case 10: 
            int memberRow = 0;
            if(TeamManager.teamMembers != null) {
                for(int teamIdx = 0; teamIdx < TeamManager.teamMembers.length; teamIdx++) {
                    // Rows are 30 px apart from y 90 and skip the entry whose index is the local
                    // player's objectId, so with three members of whom one is the player, rows
                    // land at 90 and 120.
                    if(TeamManager.teamMembers[teamIdx] != null && TeamManager.teamMembers[teamIdx].index != GameState.instance.objectId && TeamManager.teamMembers[teamIdx].index != GameState.instance.objectId) {
                        HudRenderer.drawStatusRow(g, 0x2f, memberRow * 30 + 50 + 40, TeamManager.teamMembers[teamIdx]);
                        memberRow++;
                    }
                }
            }
            DigitDisplay.drawValues(g, 300, 30);
            break;
        }
    }

    public static void paintChat(Graphics g)
    {
        // An empty log zeroes chatTotalHeight so the ticker in paintSystemMessages sits directly
        // at textY.
        if(chatMessages == null || chatMessages.size() == 0) {
            chatTotalHeight = 0;
            return;
        }
        int msgCount = chatMessages.size();
        chatTotalHeight = 0;
        int idx;
        // Only the first maxLines entries are measured and drawn, because setMaxLines can lower
        // the limit below what the vectors already hold.
        for(idx = 0; idx < msgCount && idx != maxLines; idx++) {
            String text = (String)chatMessages.elementAt(idx);
            int h = TextLayout.measureWrapped(text, viewWidth);
            chatTotalHeight += h;
        }

        // Text is stacked upward from chatStartY; when the wrapped height exceeds chatHeight, the
        // background and clip are capped to chatHeight and the oldest lines are cut at the top.
        int textTop = chatStartY - chatTotalHeight;
        // Despite its name, bgLeft holds the background's top y.
        int bgLeft;
        if(chatTotalHeight > chatHeight) {
            chatTotalHeight = chatHeight;
            bgLeft = chatStartY - chatHeight;
        } else {
            bgLeft = chatStartY - chatTotalHeight;
        }
        GraphicUtil.fillTiledColor(g, 0, bgLeft, viewWidth, chatTotalHeight, 0x80000000);
        setClip(g, 0, bgLeft, viewWidth, chatTotalHeight);
        for(idx = 0; idx < msgCount && idx != maxLines; idx++) {
            g.setColor(((Integer)chatColors.elementAt(idx)).intValue());
            String line = (String)chatMessages.elementAt(idx);
            int drawn = TextLayout.drawText(g, line, 0, textTop, viewWidth);
            textTop += drawn;
        }

        // Restores the full-screen clip so later painting is not confined to the chat box.
        setClip(g, 0, 0, getWidth2(), getHeight2());
    }

    public static void paintBubbles(Graphics g)
    {
        for(int bubbleIdx = 0; bubbleIdx < chatBubbles.length; bubbleIdx++) {
            if(chatBubbles[bubbleIdx] != null) {
                chatBubbles[bubbleIdx].draw(g);
            }
        }
    }

    public static void paintSystemMessages(Graphics g)
    {
        int sysCount = systemMessages.size();
        if(sysCount == 0) {
            scrollX = viewWidth;
            return;
        }
        // The ticker moves 3 px left on every paint call, so its speed depends on the frame rate.
        scrollX -= 3;
        g.setColor(0xffffff);
        // The red band sits one line above the chat box, because chatTotalHeight set by paintChat
        // pushes it up; paintChat must therefore run first in the frame.
        GraphicUtil.fillTiledColor(g, 0, textY - chatTotalHeight, viewWidth, getLineHeight(), 0x80aa0000);
        int curX = scrollX;
        int curY = textY - chatTotalHeight;
        for(int sysIdx = 0; sysIdx < sysCount; sysIdx++) {
            String sysMsg = (String)systemMessages.elementAt(sysIdx);
            setClip(g, 0, 0, 260, 360);
            TextLayout.drawText(g, sysMsg, curX, curY, 1000);
            // TextLayout.curX is read as the x where the drawn text ended, which becomes the start
            // point for the next message.
            curX = TextLayout.curX;
            if(curX < 0) {
                // the first message has scrolled out; the ticker continues from its end
                systemMessages.removeElementAt(0);
                scrollX = curX;
                sysIdx--;
                sysCount--;
            } else {
                // Once the pen is past 260 px the rest would be off screen, so the remaining
                // messages are not drawn this frame.
                if(curX > 260) {
                    break;
                }
            }
            // Leaves a 40 px gap between consecutive ticker messages.
            curX += 40;
        }

        setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
    }

    public static void addSystemMessage(String s)
    {
        // Only messages added here get the prefix; type 6 entries from addChatMessage go into the
        // ticker without it.
        s = messagePrefix + s;
        systemMessages.addElement(s);
    }

    public static void addChatMessage(ChatMessage2 entry)
    {
        String content = entry.hint;
        // Type 6 entries go to the ticker instead of the chat log and get no colour or timer.
        if(entry.type == 6) {
            systemMessages.addElement(content);
            return;
        }
        int color = entry.level;
        chatMessages.addElement(content);
        chatColors.addElement(new Integer(color));
        // Each line gets its own timer slot; onUpdate polls it and removes the line once the slot
        // value drops to zero or below.
        int timerSlot = IntSlotTable.allocateSlot(20000);
        chatTimers.addElement(new Integer(timerSlot));
        // Holds the log to maxLines by dropping the oldest entry from all three parallel vectors
        // together.
        if(chatMessages.size() > maxLines) {
            chatMessages.removeElementAt(0);
            chatColors.removeElementAt(0);
            chatTimers.removeElementAt(0);
        }
    }

    public final void onEnter()
    {
        // Platform 10 uses a fixed 260x310 area, matching the 260 px limit hard-coded in
        // paintSystemMessages.
        if(GameConfig.platform == 10) {
            viewWidth = 260;
            viewHeight = 310;
        } else {
            viewWidth = getWidth2();
            viewHeight = getHeight2();
        }
        // With a line height of 20 on platform 10, baseY is 290, textY 255, chatStartY 275 and
        // chatHeight 80 for four lines.
        baseY = viewHeight - getLineHeight();
        scrollX = viewWidth;
        textY = (baseY - 25) - 10;
        EventBus.addListener((short)312, this);
        EventBus.addListener((short)1320, this);
        chatHeight = maxLines * getLineHeight();
        chatStartY = baseY - 15;
    }

    public static void setMaxLines(byte maxLines1)
    {
        maxLines = maxLines1;
        // chatHeight is recomputed because paintChat caps the box to it.
        chatHeight = maxLines * getLineHeight();
    }

    public final void onUpdate()
    {
        if(checkInput(4, true))
        {
            // Key 4 triggers the target action directly, without the buff slot check that key 16
            // applies below.
            performAction();
        } else
        if(checkInput(16, true))
        {
            if(GameState.selectedTarget != null)
            {
                // Target actions on key 16 run only when buff slot 3 is absent or ready; the
                // default skill cast further down runs only when the slot is absent.
                boolean hasSlot = BuffManager.hasSlot((byte)3);
                boolean slotEnabled = BuffManager.isSlotThreeReady((byte)3);
                if(!hasSlot || slotEnabled)
                {
                    switch(GameState.selectedTarget.layer)
                    {
                    case 1: // '\001'
                        if(GameState.isTargetType(GameState.selectedTarget.ownerId)) {
                            showGroupMenu();
                        }
                        break;

                    case 3: // '\003'
                        interactWithTarget();
                        break;

                    case 2: // '\002'
                        if(GameState.isTargetType(GameState.selectedTarget.ownerId)) {
                            GameState.tryInteractTarget();
                        }
                        break;
                    }
                    if(!hasSlot)
                    {
                        switch(GameState.selectedTarget.layer)
                        {
                        case 1: // '\001'
                            if(!GameState.isTargetType(GameState.selectedTarget.ownerId))
                            {
                                SkillManager.castDefaultSkill();
                            }
                            break;

                        case 2: // '\002'
                            if(!GameState.isTargetType(GameState.selectedTarget.ownerId))
                            {
                                SkillManager.castDefaultSkill();
                            }
                            break;
                        }
                    }
                }
            }
        } else
        if(GameState.instance != null && GameState.instance.hp > 0 && checkInput(10, true))
        {
            // Clearing attacked ids and the target is allowed only while the player is alive.
            SpriteManager.attackedIds.removeAllElements();
            GameState.instance.setTarget(null);
        }
        if(chatMessages == null || chatMessages.size() == 0)
        {
            return;
        }
        // drop the first chat line whose display timer has run out
        int count = chatTimers.size();
        // Negative timer values are skipped; at most one expired line is removed per update, and
        // the method returns at once because removal shifts the later indices.
        for(int i = 0; i < count; i++)
        {
            int value = ((Integer)chatTimers.elementAt(i)).intValue();
            if(value < 0)
            {
                continue;
            }
            int slot = IntSlotTable.getSlot(value);
            if(slot <= 0)
            {
                chatMessages.removeElementAt(i);
                chatColors.removeElementAt(i);
                chatTimers.removeElementAt(i);
                IntSlotTable.freeSlot(value);
                return;
            }
        }

    }

    public final void performAction()
    {
        if(GameState.selectedTarget == null)
        {
            return;
        }
        // Layers 1 and 2 open the group menu or try an interaction when isTargetType holds, and
        // cast the default skill otherwise; layer 3 always interacts; any other layer does
        // nothing.
        switch(GameState.selectedTarget.layer)
        {
        case 1: // '\001'
            if(GameState.isTargetType(GameState.selectedTarget.ownerId))
            {
                showGroupMenu();
                return;
            }
            SkillManager.castDefaultSkill();
            break;

        case 3: // '\003'
            interactWithTarget();
            return;

        case 2: // '\002'
            if(GameState.isTargetType(GameState.selectedTarget.ownerId))
            {
                GameState.tryInteractTarget();
                return;
            }
            SkillManager.castDefaultSkill();
            break;
        }
    }

    public static void interactWithTarget()
    {
        int distance = GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, GameState.selectedTarget.posX, GameState.selectedTarget.posY);
        // A target farther than 35 units starts a walk to within 35 instead, so the action has to
        // be triggered again after arriving.
        if(distance > 35)
        {
            PathNavigator.moveTo(35, (byte)4, GameState.selectedTarget.posX, GameState.selectedTarget.posY);
            return;
        }
        SkillManager.applySkillAnimation(GameState.selectedTarget, GameState.instance, false);
        // Packet 40 carries only the target's object id.
        PacketWriter msg = PacketWriter.obtain((short)40);
        msg.writeInt(GameState.selectedTarget.objectId);
        NetworkClient.queuePacket(msg);
        // The target must be a TaskGroup here, or the cast throws ClassCastException.
        MainGameCanvas.timerLimit = ((TaskGroup)GameState.selectedTarget).nameOffset;
    }

    private void showGroupMenu()
    {
        int distance = GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, GameState.selectedTarget.posX, GameState.selectedTarget.posY);
        if(distance > 35)
        {
            PathNavigator.moveTo(35, (byte)4, GameState.selectedTarget.posX, GameState.selectedTarget.posY);
            return;
        }
        // ids and labels are parallel; the chosen id comes back to onKey, which handles each of
        // the seven.
        int ids[] = {
            670, 690, 700, 710, 720, 740, 752
        };
        String labels[] = {
            "\u9080\u8BF7\u7EC4\u961F", "\u67E5\u770B\u89D2\u8272", "\u53D1\u9001\u6D88\u606F", "\u9080\u8BF7\u5165\u5E2E", "\u52A0\u4E3A\u597D\u53CB", "\u5C4F\u853D\u73A9\u5BB6", "\u8D60\u9001\u9C9C\u82B1"
        };
        Menu2 menu = new Menu2(ids, labels, this);
        UiManager.pushWindow(menu);
    }

    public final void onKey(int key)
    {
        String targetName;
        switch(key)
        {
        case 670: // '\u029E'
            TeamManager.requestTeam();
            break;

        case 690: // '\u02B2'
            if(GameState.selectedTarget != null)
            {
                switch(GameConfig.platform)
                {
                case 10: // '\n'
                    PlayerViewScreen.playerId = GameState.selectedTarget.objectId;
                    UiManager.openUI("UIViewPlayer");
                    break;
                }
            }
            break;

        case 700: // '\u02BC'
            if(GameState.selectedTarget != null)
            {
                openPlayerMenu(GameState.selectedTarget);
            }
            break;

        case 710: // '\u02C6'
            BangManager.inviteCurrentScene();
            break;

        case 720: // '\u02D0'
            // Cases 720 and 740 check selectedTarget for null, like 690 and 700.
            if(GameState.selectedTarget != null)
            {
                targetName = GameState.selectedTarget.name;
                FriendList.sendAddByName(targetName, 'F');
            }
            break;

        case 740: // '\u02E4'
            if(GameState.selectedTarget != null)
            {
                targetName = GameState.selectedTarget.name;
                FriendList.sendAddByName(targetName, 'B');
            }
            break;

        case 752: // '\u02F0'
            if(GameState.instance == null)
            {
                return;
            }
            GameObjectView selectedPlayer = GameState.selectedTarget;
            if(selectedPlayer == null)
            {
                // With no target selected, a popup is shown and no form is opened.
                UiManager.openSimplePopup("\u8BF7\u9009\u4E2D\u76EE\u6807");
                return;
            }
            promptFlowerCount(selectedPlayer.objectId);
            break;
        }
    }

    public final void promptFlowerCount(int targetId)
    {
        // Kept until commandAction sends the flower packet, which then resets it to 0; a value of
        // 0 or less there is rejected with a popup.
        pendingTargetId = targetId;
        InputForm form = new InputForm("\u8BF7\u8F93\u5165\u60C5\u4E49\u82B1\u6570\u91CF");
        form.addConfirmCommand();
        form.addBackCommand();
        form.addTextField("", "1", 2, 2);
        form.addInfoItem("\u5F53\u8D60\u9001\u60C5\u4E49\u82B1\u5230\u8FBE99\u6735\u65F6\uFF0C\u4F1A\u989D\u5916\u51FA\u73B0\u7CFB\u7EDF\u558A\u8BDD\u54DF\uFF01", "");
        form.setCommandListener(this);
        showDisplayable(form);
    }

    public static void openPlayerMenu(GameObjectView target)
    {
        ChatPanel2 menuUI;
        switch(GameConfig.platform)
        {
        // Only platform 10 opens a window; refreshFlag is set before the window is added and the
        // input is opened.
        case 10: // '\n'
            menuUI = new ChatPanel2();
            menuUI.refreshFlag = 1;
            UiManager.addWindow(menuUI);
            menuUI.openInput(false, target.name, target.objectId);
            break;
        }
    }

    public final void onMessage(Packet msg)
    {
        switch(msg.type)
        {
        default:
            break;

        // Fields must be read in packet order: int map id, string name, short x, short y.
        case 312:
            int mapId = msg.readInt();
            String mapName = msg.readString();
            short x = msg.readShort();
            short y = msg.readShort();
            // Same map: the player is moved in place, tiles and camera are refreshed, and packet
            // 314 is sent back; a different map stores the new values and opens the map change
            // screen instead.
            if(mapId == GameState.instance.mapId)
            {
                GameState.instance.posX = x;
                GameState.instance.posY = y;
                ScrollBuffer.resetTiles();
                CameraManager.updateCamera();
                PacketWriter reply = PacketWriter.obtain((short)314);
                NetworkClient.queuePacket(reply);
                break;
            }
            GameState.instance.mapId = mapId;
            GameState.instance.mapName = mapName;
            GameState.instance.posX = x;
            GameState.instance.posY = y;
            UiManager.openUI("UIChangeMap");
            break;
        case 1320:
            byte field = msg.readByte();
            byte on = msg.readByte();
            // Only on == 1 sets the bits; any other value clears them, so flags 3 with field 2 and
            // on 0 become 1.
            if(on == 1)
            {
                menuFlags |= field;
                break;
            }
            menuFlags &= (byte)(~field);
            break;
        }
    }

    public final boolean handleTouch(int button, int originY)
    {
        // button and originY are tested as the touch point's x and y; the first box is the action
        // icon that paintScreen draws at the right edge at y 0xa3.
        if(GraphicUtil.isPointInRect(button, originY, MainGameCanvas.viewWidth - IconRenderer.cellWidth, 0xa3, IconRenderer.cellWidth, IconRenderer.cellHeight))
        {
            performAction();
            return true;
        }
        if(GraphicUtil.isPointInRect(button, originY, 515, 0, 125, 35))
        {
            // Toggles the flag that gates the extra icons in paintScreen.
            GameResources.resourcesReady = !GameResources.resourcesReady;
            return true;
        } else
        {
            return false;
        }
    }

    public static void reset()
    {
        scrollX = viewWidth;
        textY = (baseY - 25) - 10;
        systemMessages.removeAllElements();
        updateBubbles();
        // New vectors replace the old ones; chatStartY and chatHeight stay 0 until onEnter or
        // setMaxLines sets them again.
        chatMessages = new Vector();
        chatColors = new Vector();
        chatTimers = new Vector();
        chatStartY = 0;
        chatHeight = 0;
        chatTotalHeight = 0;
        menuFlags = 0;
    }

    public static void updateBubbles()
    {
        for(int slotIdx = 0; slotIdx < chatBubbles.length; slotIdx++)
        {
            if(chatBubbles[slotIdx] != null)
            {
                // Bubbles are reset, not removed, so each slot keeps its object and position for
                // later addBubble calls.
                chatBubbles[slotIdx].reset();
            }
        }

    }

    public static void addBubble(String text, byte slotIdx)
    {
        if(slotIdx < 0 || slotIdx > 3)
        {
            return;
        }
        if(chatBubbles[slotIdx] == null)
        {
            // Slots step 22 px left from x 0 at y 18; on platform 10, slot 0 moves to x 18, slot 1
            // to y 36, and slots 2 and 3 shift a further 22 left, to x -66 and -88.
            int posX = -slotIdx * 22;
            int posY = 18;
            if(GameConfig.platform == 10)
            {
                if(slotIdx > 1)
                {
                    posX -= 22;
                } else
                if(slotIdx == 1)
                {
                    posY = 36;
                } else
                if(slotIdx == 0)
                {
                    posX += 18;
                }
            }
            // Position is fixed when the slot is created; later calls only show new text in the
            // existing bubble.
            chatBubbles[slotIdx] = new MessageBubble(posX, posY);
        }
        chatBubbles[slotIdx].show(text);
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        InputForm form = null;
        if(d instanceof InputForm)
        {
            form = (InputForm)d;
        }
        if(form == null)
        {
            return;
        }
        if(form.isConfirm(cmd))
        {
            if(pendingTargetId <= 0)
            {
                UiManager.openSimplePopup("\u4F60\u9009\u4E2D\u7684\u76EE\u6807\u4E0D\u5BF9");
            } else
            if(form != null)
            {
                String text = form.getFieldText(0);
                if(text == null || text.equals(""))
                {
                    UiManager.openSimplePopup("\u8BF7\u8F93\u5165\u6570\u91CF");
                } else
                {
                    int count = 0;
                    try
                    {
                        // Text that does not parse abandons the send and returns to the main
                        // screen, leaving pendingTargetId set.
                        count = Integer.parseInt(text);
                    }
                    catch(Exception e)
                    {
                        showDisplayable(JuiceMIDlet.coreThread);
                        return;
                    }
                    // Packet 1300 carries the target id and then the count.
                    PacketWriter msg = PacketWriter.obtain((short)1300);
                    msg.writeInt(pendingTargetId);
                    msg.writeInt(count);
                    NetworkClient.queuePacket(msg);
                    pendingTargetId = 0;
                }
            }
        }
        // Reached after a send, after a rejection popup, and for any command that is not confirm,
        // so the form is always closed.
        showDisplayable(JuiceMIDlet.coreThread);
    }
}
