/*
 * Lists teleport destinations and sends the chosen one. onEnter registers four events and, on
 * platform 10 only, builds the title window and a three-column paged list. onUpdate sends request
 * 790 with selectedId on its first frame and then polls keys each frame. Reply 791 appends
 * destinations and refreshes the list, 794 closes the screen, and events -920 and -930 show timed
 * popups. onExit unregisters the events, resets selectedId to -1 and resumes the game, so
 * selectedId must be set again before the screen is next shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TeleportScreen extends UiScreen implements ResponseHandler {
    private static final byte STATE_WAITDATA = 1;
    private static final byte STATE_WORKIN = 2;
    private DialogWindow titleBar;
    private PagedList teleportList;
    /**
     * Starts as STATE_WAITDATA so that the first onUpdate sends the list request exactly once.
     */
    private byte state = STATE_WAITDATA;
    private Vector teleports = new Vector();
    /**
     * Static and sent in both request 790 and request 793, so it must be set before the first
     * update.
     */
    public static int selectedId;
    private int originX;
    private int originY;

    public final void onExit() {
        selectedId = -1;
        EventBus.removeListener((short) 791, this);
        EventBus.removeListener((short) 794, this);
        EventBus.removeListener((short) -920, this);
        EventBus.removeListener((short) -930, this);
        GameState.instance.resume();
        System.out.println("UITelepoint.destroy()");
    }

    public final void onKey(int key) {
        // Either key code sends the current selection immediately, the same as the confirm inputs
        // polled in onUpdate.
        if(key == 29000 || key == 11000) {
            this.sendTeleport();
        }

    }

    /**
     * Only platform 10 draws anything. The headers sit 25 pixels above the origin, at x offsets 0,
     * 180 and 360.
     */
    public final void paintScreen(Graphics g) {
        switch(GameConfig.platform) {
            case 10:
                titleBar.paint(g);
                setColor(g, 16771584);
                drawString(g, "\u524d\u5f80\u573a\u666f", originX, originY - 25, ANCHOR_LEFT);
                drawString(g, "\u6240\u9700\u91d1\u94b1", originX + 180, originY - 25, ANCHOR_LEFT);
                drawString(g, "\u6240\u9700\u7b49\u7ea7", originX + 360, originY - 25, ANCHOR_LEFT);
                teleportList.paint(g);
                break;
        }
    }

    public final void onEnter() {
        EventBus.addListener((short) 791, this);
        EventBus.addListener((short) 794, this);
        EventBus.addListener((short) -920, this);
        EventBus.addListener((short) -930, this);
        switch(GameConfig.platform) {
            case 10:
                titleBar = new DialogWindow(DialogWindow.FRAME_7, "\u9a7f\u7ad9");
                originY = 100;
                titleBar.rightLabel = "\u786e\u5b9a";
                originX = 100;
                // Built from teleports, which stays empty until reply 791 is handled; that handler
                // then replaces the items.
                teleportList = new PagedList(GraphicUtil.marginX, GraphicUtil.marginY + 30, GraphicUtil.contentWidth - 40, GraphicUtil.contentHeight - 140, 200, 20, buildRows(), this);
                // Column x positions, colors, widths and alignments are parallel arrays, with one
                // entry per cell set in buildRows.
                int[] columnX = {100, 280, 470};
                byte[] columnAligns = {0, 0, 0};
                int[] columnWidths = {170, 170, 100};
                int[] columnColors = {16773120, 16773120, 16773120};
                teleportList.setColumns(columnX, columnColors, columnWidths, columnAligns);
                teleportList.pagerVisible = true;
                break;
        }

    }

    /**
     * Each destination becomes three cells: the name, then x and y as decimal strings. Returns
     * null only when teleports is null.
     */
    private MenuItem[] buildRows() {
        if(teleports == null) {
            return null;
        } else {
            MenuItem[] items = new MenuItem[teleports.size()];

            for(int i = 0; i < items.length; ++i) {
                NamedRef ref = (NamedRef)teleports.elementAt(i);
                MenuItem item = new MenuItem();
                item.initCells(3);
                item.setCell(0, ref.name);
                item.setCell(1, String.valueOf(ref.x));
                item.setCell(2, String.valueOf(ref.y));
                items[i] = item;
            }

            return items;
        }
    }

    public final void onUpdate() {
        PacketWriter pk;
        switch(state) {
            // After request 790 is queued the state moves on and the case falls through, so input
            // is also processed in this same frame.
            case STATE_WAITDATA:
                (pk = PacketWriter.obtain((short) 790)).writeInt(selectedId);
                NetworkClient.queuePacket(pk);
                state = STATE_WORKIN;
                System.out.println("UITelepoint.update() request tele list.");
            default:
                // Inputs 9 or 4 confirm and input 10 closes the screen. KeyState is cleared
                // afterwards so the same press is not read again on the next frame.
                if(checkInput(9, true) || checkInput(4, true)) {
                    this.sendTeleport();
                }

                if(checkInput(10, true)) {
                    hide();
                }

                teleportList.handleInput();
                KeyState.clearAll();
        }
    }

    /**
     * Sends selectedId and the list's selected index as one byte; if no list has been built,
     * nothing is sent.
     */
    private void sendTeleport() {
        if(teleportList == null) {
            return;
        }
        PacketWriter pk;
        (pk = PacketWriter.obtain((short) 793)).writeInt(selectedId);
        pk.writeByte(teleportList.getSelectedIndex());
        NetworkClient.queuePacket(pk);
    }
//获取所有传送点信息
    public final void onMessage(Packet msg) {
        switch(msg.type) {
            case 791:
                // count is a signed byte, so at most 127 entries are read. Each entry is a string
                // followed by two shorts.
                byte count = msg.readByte();

                for(int i = 0; i < count; ++i) {
                    NamedRef ref;
                    (ref = new NamedRef()).name = msg.readString();
                    ref.x = msg.readShort();
                    ref.y = msg.readShort();
                    // Entries are appended, so a second 791 reply adds to the earlier entries.
                    this.teleports.addElement(ref);
                }

                this.teleportList.setItems(this.buildRows());
                break;
            case 794:
                // Reply 794 closes the screen without reading anything further.
                hide();
        }
    }

    public final void onEvent(int event, Object obj) {
        switch(event) {
            case -930:
                // Both popups pass 3000 as the duration argument to createPopup.
                UiManager.createPopup("\u60a8\u4fee\u884c\u4e0d\u8db3\uff0c\u7b49\u60a8\u4fee\u884c\u591f\u4e86\u518d\u6765\u627e\u6211\u5427~", 3000);
                break;
            case -920:
                UiManager.createPopup("\u60a8\u91d1\u94b1\u4e0d\u8db3\uff0c\u6211\u4e0d\u80fd\u9001\u60a8\u8fc7\u53bb~", 3000);
        }

    }

    public final boolean handleTouch(int x, int y) {
        // The base screen gets the touch first, and the list sees it only if the base screen does
        // not consume it.
        if(super.handleTouch(x, y)) {
            return true;
        } else if(teleportList.handlePointerPressed(x, y)) {
            return true;
        } else {
            return false;
        }
    }
}
