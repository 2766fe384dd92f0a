package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Nearby player list screen. Fetches nearby players from the
 * server and displays them in a PagedList with clickable rows and
 * a per-player context menu for view, add-friend, block,
 * team-invite, and secret-chat actions.
 */
public final class PlayerListScreen2 extends UiScreen
        implements ResponseHandler {

    /** Current screen state: 0 = loading, 1 = data loaded. */
    private static byte state;

    /** Array of nearby players (null when empty). */
    private Player[] players;

    /** Paged list component displaying the player rows. */
    private PagedList playerPanel;

    /** Header window showing the screen title. */
    private DialogWindow nearbyLabel;

    /** Message shown when no players are nearby. */
    private String emptyMessage;

    /** Currently selected player for context menu actions. */
    private Player selectedPlayer;

    /**
     * Initializes the screen: registers the server listener, opens
     * the main screen layout, sends a packet to request the nearby
     * player list, and builds the header label.
     */
    public final void onEnter() {
        // The listener is registered before the request is queued so the 1161 reply cannot arrive
        // unheard. onExit removes it.
        EventBus.addListener((short) 1161, this);
        state = (byte) 0;
        UiManager.openMainScreen();
        NetworkClient.queuePacket(
                PacketWriter.obtain((short) 1160));
        nearbyLabel = new DialogWindow(
                DialogWindow.FRAME_7, "\u5468\u56f4\u73a9\u5bb6");
        // Pausing here is paired with the resume in onExit.
        GameState.instance.pause();
    }

    /**
     * Per-frame update: handles navigation input and closes the
     * screen on cancel.
     */
    public final void onUpdate() {
        if (state == (byte) 1 && playerPanel != null) {
            // Key 9 opens the menu for the highlighted row and key 10 closes the screen. Clearing
            // all keys at the end of each frame keeps a press from reaching the next screen.
            if (checkInput(9, true)) {
                showPlayerMenu();
            }
            playerPanel.handleInput();
        }
        if (checkInput(10, true)) {
            UiManager.closeLoading();
            hide();
        }
        KeyState.clearAll();
    }

    /**
     * Renders the screen: dialog header label, then either the
     * player panel table or the empty-list message once loaded.
     *
     * @param g the graphics context
     */
    public final void paintScreen(Graphics g) {
        nearbyLabel.paint(g);
        if (state == (byte) 1) {
            if (playerPanel != null) {
                playerPanel.paint(g);
            } else if (emptyMessage != null) {
                setColor(g, 0xFFFF00);
                drawString(g, emptyMessage,
                        GraphicUtil.marginX + 5,
                        GraphicUtil.marginY, ANCHOR_LEFT);
            }
        }
    }

    /**
     * Cleans up: unregisters the server listener and resumes
     * the game state.
     */
    public final void onExit() {
        EventBus.removeListener((short) 1161, this);
        GameState.instance.resume();
    }

    /**
     * Handles context menu commands for the selected player:
     * add friend (by name), block, invite to team, view player
     * info, or open secret-chat.
     *
     * @param cmd the command constant
     */
    public final void onKey(int cmd) {
        // 11000 and 29000 reopen the context menu instead of acting on a player.
        if (cmd == 11000 || cmd == 29000) {
            showPlayerMenu();
            return;
        }
        // All other commands act on the player chosen by showPlayerMenu. Without one they do
        // nothing.
        if (selectedPlayer == null) {
            return;
        }
        switch (cmd) {
            case 1890:
                FriendList.sendAddByName(
                        selectedPlayer.name, 'F');
                break;
            case 1900:
                FriendList.sendAddByName(
                        selectedPlayer.name, 'B');
                break;
            case 1910:
                TeamManager.sendInvite(
                        selectedPlayer.accountId, "");
                break;
            case 1920:
                ChatPanel.getInstance();
                ChatPanel.openPlayerMenu(
                        selectedPlayer);
                break;
            case 690:
                PlayerViewScreen.playerId =
                        selectedPlayer.objectId;
                UiManager.openUI("UIViewPlayer");
                break;
        }
    }

    /**
     * Opens a context menu for the player currently highlighted
     * in the panel, offering friend-add, block, team-invite,
     * secret-chat, and view-player options.
     */
    private void showPlayerMenu() {
        // An empty list, or a highlight index past the end of the array, leaves no player selected
        // and no menu shown.
        if (players == null
                || players.length == 0
                || playerPanel.getSelectedIndex()
                        >= players.length) {
            selectedPlayer = null;
        } else {
            selectedPlayer = players[
                    playerPanel.getSelectedIndex()];
        }
        if (selectedPlayer == null) {
            return;
        }

        int[] codes = new int[]{
                690, 1890,
                1900,
                1910, 1920};
        String[] labels = new String[]{
                "\u67e5\u770b\u89d2\u8272",
                "\u52a0\u4e3a\u597d\u53cb",
                "\u5c4f\u853d\u73a9\u5bb6",
                "\u7ec4\u961f\u9080\u8bf7",
                "\u5bc6\u8bed\u804a\u5929"};

        byte[] disabled = new byte[]{0, 0, 0, 0, 0};
        if (!GameState.isTargetType(
                selectedPlayer.ownerId)) {
            disabled[1] = 1;
            disabled[2] = 1;
            disabled[3] = 1;
            disabled[4] = 1;
        }

        UiManager.pushWindow(new Menu2(
                codes, labels, disabled, this));
    }

    /**
     * Handles incoming packets. On tag 1161, parses the
     * nearby-player list, builds the PagedList with column
     * definitions, and transitions to the loaded state.
     *
     * @param p the received packet
     */
    public final void onMessage(Packet p) {
        switch (p.type) {
            case 1161: {
                byte count;
                // The count is a signed byte, so only 1 to 127 builds entries. Zero or a negative
                // value shows the empty message instead.
                if ((count = p.readByte()) > 0) {
                    players = new Player[count];
                    // Each record must be read in the sender's order: int playerId, int accountId,
                    // string name, then level, colour, target type and race as bytes.
                    for (int i = 0; i < count; i++) {
                        Player player;
                        (player = new Player())
                                .objectId = p.readInt();
                        player.accountId = p.readInt();
                        player.name = p.readString();
                        player.rank =
                                p.readByte();
                        player.colorIndex =
                                p.readByte();
                        player.ownerId =
                                p.readByte();
                        player.typeIndex = p.readByte();
                        players[i] = player;
                    }
                    // The panel and its four columns (name, icon, level, status) are set up once.
                    // Later replies only replace the rows.
                    if (playerPanel == null) {
                        int[] colPositions = new int[]{
                                30, 350, 450, 550};
                        byte[] colAlignments =
                                new byte[]{0, 1, 0, 0};
                        int[] colWidths = new int[]{
                                320, 100, 100, 100};
                        int[] colColors = new int[]{
                                0xF5E2A8, 0, 0xF5E2A8,
                                0xFC9B02};
                        playerPanel = new PagedList(
                                GraphicUtil.marginX - 5,
                                GraphicUtil.marginY,
                                GraphicUtil.contentWidth + 10,
                                170, 200,
                                GraphicUtil.fontHeight,
                                buildPlayerEntries(),
                                this);
                        playerPanel.setColumns(
                                colPositions,
                                colColors, colWidths,
                                colAlignments);
                    } else {
                        playerPanel.setItems(
                                buildPlayerEntries());
                    }
                    emptyMessage = null;
                } else {
                    emptyMessage =
                            "\u60a8\u5468\u56f4\u4e00\u4e2a"
                                    + "\u4eba\u4e5f\u6ca1\u6709"
                                    + "\u3002";
                }
                // state becomes 1 only after parsing, so onUpdate and paintScreen never see a
                // half-built list.
                UiManager.closeLoading();
                state = (byte) 1;
                break;
            }
        }
    }

    /**
     * Builds MenuItem entries from the players array.
     *
     * @return array of MenuItem entries, or null if no players
     */
    private MenuItem[] buildPlayerEntries() {
        // Returns null when there are no players. Rows for null players stay null in the result.
        if (players == null || players.length == 0) {
            return null;
        }
        MenuItem[] items = new MenuItem[players.length];
        for (int i = 0; i < items.length; i++) {
            Player p;
            if ((p = players[i]) != null) {
                MenuItem item;
                (item = new MenuItem())
                        .initCells(4);
                item.setCell(0, p.name);
                // Inline icon markup built by plain concatenation. For example, iconSetId 0 and
                // colorIndex 2 give "/Z1040z/".
                item.setCell(1,
                        new StringBuffer().append("/Z")
                                .append(GameResources.iconSetId + 10)
                                .append(42 - p.colorIndex)
                                .append("z/")
                                .toString());
                item.setCell(2,
                        new StringBuffer()
                                .append(p.rank)
                                .append("\u7ea7")
                                .toString());
                item.setCell(3,
                        p.getTypeName());
                items[i] = item;
            }
        }
        return items;
    }

    /**
     * Passes pointer-press events to the parent handler first,
     * then to the PagedList.
     *
     * @param x pointer x coordinate
     * @param y pointer y coordinate
     * @return true if the event was consumed
     */
    public final boolean handleTouch(int x, int y) {
        // The base screen gets the touch first. The list sees it only when the base screen
        // declines it.
        if (super.handleTouch(x, y)) {
            return true;
        }
        if (playerPanel != null
                && playerPanel.handlePointerPressed(x, y)) {
            return true;
        }
        return false;
    }
}
