package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Role list after login (UiManager tag "RoleList"): up to four roles in a RoleCarousel; enters the game with the chosen one or opens CreateRoleScreen.
public final class CharacterSelectScreen extends UiScreen implements ResponseHandler {

    /**
     * Quick entry: set by HomeScreen "快速进入". When the role list arrives with this set, the
     * screen enters the game at once with the role played last, then clears it.
     */
    public static boolean enterPending;

    /** Roles as EquipB entries, in list order (at most four). */
    private Vector roles = new Vector(4);
    /** Server role id of each entry in roles. */
    private int[] roleIds = new int[4];
    /** Index into roles of the panel at the front of the carousel. */
    private int selected;
    /** True once reply 301 has arrived. */
    private boolean loaded;
    /** True from sending 304 until reply 305, so the role is not entered twice. */
    private boolean entering;
    /** Index into roles of the role sent in 304. */
    private int enterIndex;
    /** The creation screen opened from here; the list is requested again once it is gone. */
    private CreateRoleScreen createScreen;
    private RoleCarousel carousel;
    private DialogWindow frame;
    /** The same four carousel positions as CreateRoleScreen. */
    private int[][] hitBoxes = new int[][]{
            {170, 215},
            {230, 185},
            {170, 155},
            {110, 185}
    };

    public CharacterSelectScreen() {
        tag = "RoleList";
        carousel = new RoleCarousel(hitBoxes, GraphicUtil.marginX + 139, GraphicUtil.marginY + 120);
        carousel.selectedSlot = 1;
    }

    public final void onEnter() {
        frame = new DialogWindow(DialogWindow.FRAME_24, "角色列表");
        frame.rightLabel = "进入";
        // Added here and removed in onExit, so 301 and 305 are handled only while this screen is
        // open.
        EventBus.addListener((short) 301, this);
        EventBus.addListener((short) 305, this);
        requestRoles();
    }

    public final void onExit() {
        EventBus.removeListener((short) 301, this);
        EventBus.removeListener((short) 305, this);
    }

    private void requestRoles() {
        loaded = false;
        // Reply 301 answers this packet. Until it arrives, loaded stays false, confirm does
        // nothing and paint shows only the panels.
        NetworkClient.queuePacket(PacketWriter.obtain((short) 300));
        setBackground("正在读取角色列表");
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 29000:
                confirm();
                return;
        }
    }

    /**
     * An empty front panel opens role creation; a filled one enters the game with that role.
     */
    private void confirm() {
        if (!loaded || entering) {
            return;
        }
        // selected runs over all four panels, so an index at or past roles.size() is an empty
        // panel.
        if (selected < roles.size()) {
            enterGame(selected);
        } else {
            createScreen = new CreateRoleScreen(false);
            UiManager.addWindow(createScreen);
        }
    }

    private void enterGame(int index) {
        entering = true;
        enterIndex = index;
        PacketWriter pw = PacketWriter.obtain((short) 304);
        // 304 carries the server id from roleIds, not the list index.
        pw.writeInt(roleIds[index]);
        NetworkClient.queuePacket(pw);
        setBackground("正在进入游戏");
    }

    public final void onUpdate() {
        // Back from CreateRoleScreen: the list may have a new role.
        if (createScreen != null && !UiManager.windows.contains(createScreen)) {
            createScreen = null;
            requestRoles();
        }
        if (checkInput(3, true)) {
            carousel.next();
            // Right adds 1 and left adds 3, which steps back one mod 4. For example, 0 goes left
            // to 3.
            selected = (selected + 1) % 4;
        } else if (checkInput(2, true)) {
            carousel.rotateRight();
            selected = (selected + 3) % 4;
        } else if (checkInput(4, true) || checkInput(9, true)) {
            confirm();
        } else if (isCancelPressed()) {
            // Cancel drops a pending quick entry and the connection before the previous panel
            // opens.
            enterPending = false;
            NetworkClient.disconnect();
            UiManager.openFhPanel();
            hide();
        }
        // All key state is cleared after each update, whether or not a key was handled.
        KeyState.clearAll();
    }

    public final void paintScreen(Graphics g) {
        frame.paint(g);
        setClip(g, 0, 0, getWidth2(), getHeight2());
        carousel.drawPanels(g);
        if (!loaded) {
            return;
        }
        if (selected < roles.size()) {
            EquipB role = (EquipB) roles.elementAt(selected);
            GraphicUtil.drawOutlinedString(g, role.getDisplayName(), 420, 90, 16554754, 0, ANCHOR_LEFT);
            GraphicUtil.drawOutlinedString(g, "等级：" + role.level, 420, 130, 16114344, 0, ANCHOR_LEFT);
            GraphicUtil.drawOutlinedString(g, "职业：" + role.getProfessionName(), 420, 160, 16114344, 0, ANCHOR_LEFT);
        } else {
            GraphicUtil.drawOutlinedString(g, "空位：确定创建新角色", 420, 130, 16776960, 0, ANCHOR_LEFT);
        }
    }

    /**
     * Touching a carousel box turns that panel to the front; touching the front panel confirms.
     */
    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) {
            return true;
        }
        for (int i = 0; i < hitBoxes.length; ++i) {
            // Each box is 30 wide and 60 tall around its point. For example, {170, 215} covers x
            // 155 to 184 and y 165 to 224.
            if (GraphicUtil.isPointInRect(x, y, hitBoxes[i][0] - 15, hitBoxes[i][1] - 50, 30, 60)) {
                // Box 0 is the front panel, so the loop below does not turn the carousel and
                // confirm acts on the current selection.
                if (i == 0) {
                    confirm();
                }
                // Box i needs i steps of next() to reach the front, matching selected + i.
                for (int j = 0; j < i; ++j) {
                    carousel.next();
                }
                selected = (selected + i) % 4;
                return true;
            }
        }
        return false;
    }

    /**
     * 301: the role list (layout in README "Protocol notes"). 305: result of entering the game.
     */
    public final void onMessage(Packet msg) {
        switch (msg.type) {
            case 301: {
                releaseBackground();
                roles.removeAllElements();
                int count = msg.readByte();
                for (int i = 0; i < count; i++) {
                    EquipB role = new EquipB();
                    int id = msg.readInt();
                    role.displayName = msg.readString();
                    role.type = msg.readByte();
                    role.factionIndex = msg.readByte();
                    role.professionIndex = msg.readByte();
                    role.level = msg.readInt();
                    // Equipment is read for every role, kept or dropped, so the next role starts
                    // at the right place in the packet.
                    ItemLoader.readItems(msg, role.equips);
                    // Only four panels exist; further roles are read and dropped.
                    if (i < 4) {
                        roleIds[i] = id;
                        roles.addElement(role);
                    }
                }
                // Index of the role played last; a value outside the list falls back to role 0.
                byte last = msg.readByte();
                carousel.fillPanels(roles);
                // A fresh list always starts with the first role at the front.
                selected = 0;
                loaded = true;
                if (enterPending) {
                    enterPending = false;
                    if (roles.size() > 0) {
                        enterGame(last >= 0 && last < roles.size() ? last : 0);
                    }
                }
                break;
            }
            case 305: {
                releaseBackground();
                entering = false;
                // A non-zero status is followed by a message string, and the player stays on this
                // screen.
                if (msg.readByte() != 0) {
                    UiManager.openSimplePopup(msg.readString());
                    break;
                }
                // Assumes roles has not been reloaded since 304 was sent, so enterIndex still
                // names the same role.
                EquipB role = (EquipB) roles.elementAt(enterIndex);
                GameState player = new GameState();
                player.objectId = msg.readInt();
                player.mapId = msg.readInt();
                player.mapName = msg.readString();
                player.posX = msg.readShort();
                player.posY = msg.readShort();
                player.hp = msg.readInt();
                player.name = role.displayName;
                player.level = role.level;
                player.typeIndex = role.type;
                player.gender = role.factionIndex;
                // its avatar: the bundled figure by gender, which a map change does not evict
                player.artistId = role.factionIndex;
                player.messageSink.setModel(GameResources.getArtistModel(player.artistId));
                player.subIndex = role.professionIndex;
                hide();
                GameController.startMainMenu();
                break;
            }
        }
    }
}
