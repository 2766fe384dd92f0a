/*
 * Lets the player edit three things for each of six chat channels: whether it is on, whether it
 * blinks, and which colour cell of a grid marks it. Edits go into copies of
 * ChatRoomStore.slotTypes and slotFlags taken in onEnter. saveSettings writes them back, stores
 * the chosen cell in ChatRoomStore.channelIcons, reshuffles clashing cells and sends the table.
 * Rows are chosen by keys or taps, grid cells only by taps, and paintGrid highlights the cell held
 * in selectedSlot.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatSettingsScreen extends UiScreen {

    private String[] channelNames;
    private DialogWindow menu;
    private byte selectedRow;
    private byte selectedSlot;
    /**
     * 0 means on: paintScreen shows the open label for 0 and the closed label for anything else;
     * blinkEnabled follows the same 0 / non-0 rule.
     */
    private byte[] channelMuted;
    private byte[] blinkEnabled;
    /**
     * gridX and gridY are the running cursor paintGrid moves across cells, while originX and
     * originY keep the fixed top-left so each paint restarts there.
     */
    private int gridX, gridY, cellWidth, cellHeight;
    private int originX, originY;
    private int stepX, stepY;
    private Image iconImage;

    public ChatSettingsScreen() {
        // Six rows; indices line up with ChatRoomStore.slotTypes, slotFlags and
        // channelIcons.
        channelNames = new String[]{"[ 队伍聊 ]", "[ 地区聊 ]", "[ 帮派聊 ]", "[ 阵营聊 ]", "[ 世界聊 ]", "[ 私人聊 ]"};
        channelMuted = new byte[6];
        blinkEnabled = new byte[6];
        gridX = 415;
        gridY = GraphicUtil.marginY + 27;
        cellWidth = 40;
        cellHeight = 40;
        originX = gridX;
        originY = gridY;
        stepX = 50;
        stepY = 50;
    }

    /**
     * Copies the store's values instead of editing them in place, so changes stay local until
     * saveSettings runs.
     */
    public final void onEnter() {
        menu = new DialogWindow(DialogWindow.FRAME_11, "聊天设置");
        menu.rightLabel = "确定";
        SpriteSheet chatSprite = GameResources.getSprite(GameResources.SLOT_CHAT);
        chatSprite.getFrame(5);
        SpriteSheet publicImgSheet = loadBlz("publicImg");

        iconImage = publicImgSheet.getFrame(1);
        for (int i = 0; i < channelMuted.length; i++) {
            channelMuted[i] = ChatRoomStore.slotTypes[i];
            blinkEnabled[i] = ChatRoomStore.slotFlags[i];
        }
        publicImgSheet.dispose();
    }

    public final void onExit() {
        // 无释放
    }

    public final void onUpdate() {
        // Input 10 closes the screen only when neither input 9 nor input 4 is active in the same
        // update.
        if (!checkInput(9, true)) {
            if (!checkInput(4, true)) {
                if (checkInput(10, true)) {
                    hide();
                }
            }
        }
        if (checkInput(0, true)) {
            selectedRow--;
        } else if (checkInput(1, true)) {
            selectedRow++;
        }
        // Selection wraps at both ends: moving past row 5 goes to row 0, and moving before row 0
        // goes to row 5.
        if (selectedRow > channelNames.length - 1) {
            selectedRow = 0;
        } else if (selectedRow < 0) {
            selectedRow = (byte) (channelNames.length - 1);
        }
        // Inputs 9 and 4 save, but not when input 10 is active as well.
        if (!checkInput(10, true)) {
            if (checkInput(9, true) || checkInput(4, true)) {
                saveSettings();
            }
        }
        if (!checkInput(2, true)) {
            checkInput(3, true);
        }
    }

    public final void onKey(int key) {
        // Key code 29000 saves the current edits.
        if (key == 29000) {
            saveSettings();
            if (selectedRow == 0) {
                selectedRow = 0;
            }
        }
    }

    public final void paintScreen(Graphics g) {
        menu.paint(g);
        setColor(g, 0xfff000);
        for (int i = 0; i < channelNames.length; i++) {
            // Rows are fontHeight + 10 apart; with fontHeight 20, row 2 sits at marginY + 60.
            // handleTouch uses the same spacing for its hit tests.
            int cy = GraphicUtil.marginY + i * (GraphicUtil.fontHeight + 10);
            if (i == selectedRow) {
                GraphicUtil.drawTitleBar(g, 22, cy, 370, GraphicUtil.fontHeight + 2);
            }
            // The row text takes the value stored for the channel's current grid cell, the same
            // value paintGrid fills that cell with.
            setColor(g, ChatRoomStore.channelNames[ChatRoomStore.channelIcons[i]]);
            drawString(g, "  " + channelNames[i], 20, cy, ANCHOR_LEFT);
            drawString(g, channelMuted[i] == 0 ? "频道开启" : "频道关闭", 155, cy, ANCHOR_LEFT);
            drawString(g, blinkEnabled[i] == 0 ? "闪烁提示" : "闪烁关闭", 270, cy, ANCHOR_LEFT);
        }
        paintGrid(g);
    }

    /**
     * Lays out cells four per row, 50 px apart: cell 5 lands at originX + 50, originY + 50. On
     * wrap, x resets to 415, the same value as originX.
     */
    private void paintGrid(Graphics g) {
        gridX = originX;
        gridY = originY;
        for (int i = 0; i < ChatRoomStore.channelNames.length; i++) {
            setColor(g, ChatRoomStore.channelNames[i]);
            fillRect(g, gridX, gridY, cellWidth - 1, cellHeight - 1);
            setColor(g, 0x0);
            drawRect(g, gridX, gridY, cellWidth - 1, cellHeight - 1);
            if (selectedSlot == i) {
                drawImage(g, iconImage, gridX - 2, gridY - 2, ANCHOR_LEFT);
            }
            gridX = gridX + stepX;
            if ((i + 1) % 4 == 0) {
                gridX = 415;
                gridY = gridY + stepY;
            }
        }
    }

    /**
     * A tap on an unselected row selects it and moves the grid highlight to that channel's cell.
     * On the selected row, x 150–255 toggles on/off and x 270–370 toggles blinking. In the grid,
     * the first tap highlights a cell, and a second tap on it saves when it differs from the
     * channel's current cell. Every tap returns true.
     */
    public final boolean handleTouch(int xCoord, int yCoord) {
        if (super.handleTouch(xCoord, yCoord)) {
            return true;
        }
        int startY;
        for (int i = 0; i < 6; i++) {
            startY = GraphicUtil.marginY + i * (GraphicUtil.fontHeight + 10);
            if (GraphicUtil.isPointInRect(xCoord, yCoord, 30, startY, 370, GraphicUtil.fontHeight + 10)) {
                if (selectedRow == i) {
                    if (GraphicUtil.isPointInRect(xCoord, yCoord, 150, startY, 105, GraphicUtil.fontHeight + 10)) {
                        channelMuted[selectedRow] = (byte) (channelMuted[selectedRow] == 0 ? 1 : 0);
                    } else if (GraphicUtil.isPointInRect(xCoord, yCoord, 270, startY, 100, GraphicUtil.fontHeight + 10)) {
                        blinkEnabled[selectedRow] = (byte) (blinkEnabled[selectedRow] == 0 ? 1 : 0);
                    }
                } else {
                    selectedRow = (byte) i;
                    selectedSlot = ChatRoomStore.channelIcons[selectedRow];
                }
                return true;
            }
        }
        // startY is reused here to hold the selected channel's current cell index.
        startY = ChatRoomStore.channelIcons[selectedRow];
        for (int i = 0; i < ChatRoomStore.channelNames.length; i++) {
            if (GraphicUtil.isPointInRect(xCoord, yCoord, originX + i % 4 * stepX,
                    originY + i / 4 * stepY, 40, 40)) {
                if (i == selectedSlot) {
                    if (i != startY) {
                        saveSettings();
                    }
                } else {
                    selectedSlot = (byte) i;
                }
            }
        }
        return true;
    }

    private void saveSettings() {
        int i;
        byte j;
        // After these assignments the store and this screen hold the same two arrays, so later
        // toggles here reach the store before any save.
        ChatRoomStore.slotTypes = channelMuted;
        ChatRoomStore.slotFlags = blinkEnabled;
        for (int i2 = 0; i2 < channelMuted.length; i2++) {
            ChatRoomStore.slotTypes[i2] = channelMuted[i2];
            ChatRoomStore.slotFlags[i2] = blinkEnabled[i2];
        }
        i = selectedRow;
        if (selectedSlot < 0) {
            selectedSlot = 0;
        }
        // A negative slot is clamped to 0 before it becomes the row's cell.
        ChatRoomStore.channelIcons[i] = selectedSlot;
        int count = 0;
        j = ChatRoomStore.channelIcons[i];
        // Reassign a random icon to any other channel that shares the chosen one, then recheck all
        while (count < ChatRoomStore.channelIcons.length) {
            if (i != count) {
                if (count >= ChatRoomStore.channelIcons.length) {
                    count--;
                }
                // j starts as the chosen cell. When another channel holds it, that channel gets a
                // random cell other than the selected row's, becomes i, and the scan restarts from
                // 0 against the new value. Example: row 0 picks cell 3 and row 2 also has 3, so
                // row 2 draws, say, 7, and the scan then looks for any other row holding 7.
                if (j == ChatRoomStore.channelIcons[count]) {
                    do {
                        // The remainder keeps the sign of nextInt, so abs gives a value from 0 to
                        // 14.
                        j = (byte) Math.abs(new Random().nextInt() % 15);
                    } while (j == ChatRoomStore.channelIcons[selectedRow]);
                    ChatRoomStore.channelIcons[count] = j;
                    i = count;
                    count = -1;
                }
            }
            count++;
        }
        // Sent only after the flags and icon table are fully updated.
        ChatRoomStore.sendSlotTable();
    }
}
