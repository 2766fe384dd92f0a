/*
 * A gem-combining screen with two states: state 0 lists recipes received from the server, and
 * state 2 lists the levels of the chosen gem with the counts held. onEnter registers for events
 * 1390 and 1401, and it sends packet 1380 only while the static recipe list is still null, so
 * later visits reuse it. Choosing to combine a level builds a confirmation text from material
 * counts and costs. onResult then sends packet 1400 with the item id priority plus row index. The
 * layout and header are set up only for platform 10, and onExit removes both listeners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GemSynthScreen extends UiScreen implements ResultListener, ResponseHandler {

    /**
     * 0 shows the recipe list and 2 shows the level list; no other value is assigned.
     */
    private byte state;
    /**
     * Static, so it outlives screen instances; it is replaced on each 1390 message. For each
     * Record, priority is the item id of the first level, so row i maps to priority + i; text is
     * the gem name, label is the second column, kind is the number of rows, and timeout offsets an
     * icon.
     */
    private static Vector recipes;
    /**
     * Indexed by row - 3, so costs[0] prices each missing piece for row 3; rows 0 to 2 never read
     * it.
     */
    private static int[] costs;
    private DialogWindow header;
    private PagedList leftList;
    private PagedList rightList;
    /**
     * Layout coordinates, assigned only on platform 10.
     */
    private int nameX;
    private int countX;
    private int labelY;
    private int listY;
    private int infoX;
    private int infoY;

    public final void onExit() {
        EventBus.removeListener((short) 1390, this);
        EventBus.removeListener((short) 1401, this);
        GameState.instance.resume();
    }

    /**
     * Runs updateHeader after every key, whether or not the key was handled.
     */
    public final void onKey(int key) {
        switch (key) {
        case 2150:
            requestGemInfo();
            break;
        case 2160: {
            if (rightList != null) {
                Record recipe = selectedRecipe();
                if (recipe == null) {
                    UiManager.openSimplePopup("系统错误请重新打开");
                    break;
                }
                // The selected row is the target level, and its material is the row below it
                // (selectedIndex - 1). levelColor is 1-based and levelName is 0-based, hence the
                // +1 and -1 pairs.
                int selectedIndex = this.rightList.getSelectedIndex();
                StringBuffer sb = new StringBuffer();
                sb.append("合成");
                sb.append("/Y" + levelColor((byte) (selectedIndex + 1)));
                sb.append(levelName(selectedIndex));
                sb.append(recipe.text);
                sb.append("y/");
                sb.append("\n");
                sb.append("需要");
                sb.append("/Y" + levelColor((byte) selectedIndex));
                sb.append(levelName(selectedIndex - 1));
                sb.append(recipe.text);
                sb.append("y/");
                sb.append("*5\n");
                sb.append("宝石合成符*1\n");
                // The material id is priority + selectedIndex - 1; five of it and one item 3220
                // are required.
                int materialCount = GameItemManager.countItems((byte) 0, recipe.priority + selectedIndex - 1);
                int stoneCount = GameItemManager.countItems((byte) 0, 3220);
                // There are three branches. With everything present, the text asks for
                // confirmation. When something is missing but the row is above 2, it offers to
                // fill the shortfall for a price. Otherwise it only lists what is missing. The
                // same callback popup opens in all three.
                if (materialCount >= 5 && stoneCount > 0) {
                    sb.append("道具齐全\n\n");
                    sb.append("是否合成？");
                } else if (selectedIndex > 2) {
                    sb.append("现有");
                    sb.append("/Y" + levelColor((byte) selectedIndex));
                    sb.append(levelName(selectedIndex - 1));
                    sb.append(recipe.text);
                    sb.append("y/");
                    sb.append("*" + materialCount + "\n");
                    sb.append("为您补齐\n");
                    if (materialCount < 5) {
                        sb.append("/Y" + levelColor((byte) selectedIndex));
                        sb.append(levelName(selectedIndex - 1));
                        sb.append(recipe.text);
                        sb.append("y/");
                        sb.append("*" + (5 - materialCount) + "\n");
                    }
                    if (stoneCount <= 0) {
                        sb.append("宝石合成符*1\n");
                    }
                    sb.append("消耗");
                    // The price is costs[row - 3] times the missing pieces, plus 6 with no 3220
                    // item. Example: row 4, costs[1] = 10, three pieces held and no 3220 gives
                    // 10*2 + 6 = 26. With six pieces held but no 3220, Math.max keeps the first
                    // term at 0, so the price is 6.
                    sb.append(costs[selectedIndex - 3] * Math.max(0, 5 - materialCount) + (stoneCount <= 0 ? 6 : 0));
                    sb.append("元宝\n");
                    sb.append("是否合成？");
                } else {
                    sb.append("材料不足，缺少如下：\n");
                    if (materialCount < 5) {
                        sb.append("/Y" + levelColor((byte) selectedIndex));
                        sb.append(levelName(selectedIndex - 1));
                        sb.append(recipe.text);
                        sb.append("y/");
                        sb.append("*" + (5 - materialCount) + "\n");
                    }
                    if (stoneCount <= 0) {
                        sb.append("宝石合成符*1");
                    }
                }
                UiManager.openCallbackPopup(sb.toString(), (short) -1, null, this, true);
            }
            break;
        }
        case 11000:
            KeyState.pressMask |= 0xc0000L;
            break;
        }
        updateHeader();
    }

    /**
     * Asks for details of the selected level's item id. selectedRecipe reads recipes.size(), so
     * the recipe list must already exist.
     */
    private void requestGemInfo() {
        Record recipe = selectedRecipe();
        if (recipe == null) {
            return;
        }
        if (rightList == null) {
            return;
        }
        int selectedIndex = recipe.priority + rightList.getSelectedIndex();
        GameItemManager.requestRollResult((byte) 0, selectedIndex, -1);
    }

    /**
     * Once recipes have arrived but are empty, only a centered placeholder message is drawn. While
     * the reply is pending (recipes null), the lists still paint.
     */
    public final void paintScreen(Graphics g) {
        switch (GameConfig.platform) {
        case 10:
            this.header.paint(g);
            break;
        }
        if (recipes != null && recipes.size() == 0) {
            g.drawString("暂未开放", MainGameCanvas.viewWidth >> 1, MainGameCanvas.viewHeight >> 1, ANCHOR_CENTER);
            return;
        }
        switch (this.state) {
        case 0:
            leftList.paint(g);
            setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
            // The left list always shows its page bar; the right one shows it only with more than
            // one page.
            ScrollText.drawScoreBar(g, (MainGameCanvas.viewWidth >> 1) - 55, listY, leftList.currentPage, leftList.pageCount);
            break;
        case 2:
            g.setColor(16773120);
            drawString(g, "宝石名称", nameX, labelY, ANCHOR_CENTER);
            drawString(g, "持有量", countX, labelY, ANCHOR_CENTER);
            rightList.paint(g);
            setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
            IconRenderer.drawIcon(GameResources.slotBaseA, g, infoX, infoY, -1, UiScreen.ANCHOR_LEFT, 1, true);
            UiScreen.drawText(g, " " + GameState.yuanbao, infoX + 30, infoY - 5, 16404561, 0, UiScreen.ANCHOR_LEFT);
            if (rightList.pageCount > 1) {
                ScrollText.drawScoreBar(g, (MainGameCanvas.viewWidth >> 1) - 55, listY, rightList.currentPage, rightList.pageCount);
            }
            break;
        }
        setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
    }

    public final void onEnter() {
        EventBus.addListener((short) 1390, this);
        EventBus.addListener((short) 1401, this);
        // Only the first visit asks the server for recipes; the static list serves later visits.
        if (recipes == null) {
            PacketWriter packet = PacketWriter.obtain((short) 1380);
            NetworkClient.queuePacket(packet);
        }
        int[] cols = null;
        byte[] aligns = null;
        int[] widths = null;
        int[] colors = null;
        switch (GameConfig.platform) {
        case 10:
            this.nameX = 167;
            this.countX = 378;
            this.labelY = 67;
            this.listY = -100;
            this.infoX = 442;
            this.infoY = 295;
            this.header = new DialogWindow(DialogWindow.FRAME_7, "宝石合成");
            updateHeader();
            // Built from recipes that may still be null; the 1390 handler refills it later.
            this.leftList = new PagedList(GraphicUtil.marginX, GraphicUtil.marginY, GraphicUtil.contentWidth - 50, GraphicUtil.contentHeight - 110, 200, 20, GemSynthScreen.buildLeftItems(), this);
            this.leftList.pagerVisible = true;
            this.rightList = new PagedList(GraphicUtil.marginX, GraphicUtil.marginY + 30, GraphicUtil.contentWidth - 50, GraphicUtil.contentHeight - 150, 200, 24, null, this);
            this.rightList.pagerVisible = true;
            int[] cols2 = {50, 355};
            byte[] aligns2 = {0, 0};
            int[] widths2 = {320, 160};
            int[] colors2 = {16773120, 16773120};
            this.leftList.setColumns(cols2, colors2, widths2, aligns2);
            cols = new int[]{50, 51, 51, 130, 375};
            aligns = new byte[]{1, 1, 1, 0, 0};
            widths = new int[]{45, 45, 45, 300, 100};
            colors = new int[]{0, 0, 0, 16773120, 16773120};
            break;
        }
        // Runs outside the switch, so rightList must have been created above.
        this.rightList.setColumns(cols, colors, widths, aligns);
    }

    /**
     * Both lists get handleInput in the same tick after the state checks. So the list that was
     * active when the tick began processes input even when the state just changed.
     */
    public final void onUpdate() {
        switch (this.state) {
        case 0:
            if (checkInput(10, true)) {
                hide();
            } else if (checkInput(9, true) || checkInput(4, true)) {
                this.rightList.setItems(this.buildRightItems());
                this.state = 2;
                updateHeader();
            }
            this.leftList.handleInput();
            break;
        case 2:
            if (checkInput(10, true)) {
                this.state = 0;
                updateHeader();
            } else if (checkInput(9, true)) {
                int[] keys;
                String[] labels;
                // Row 0 offers only viewing, because it has no lower level to combine from.
                if (this.rightList.getSelectedIndex() == 0) {
                    keys = new int[]{2150};
                    labels = new String[]{"宝石查看"};
                } else {
                    keys = new int[]{2160, 2150};
                    labels = new String[]{"宝石合成", "宝石查看"};
                }
                Menu2 popup = new Menu2(keys, labels, this);
                UiManager.pushWindow(popup);
                updateHeader();
            } else if (checkInput(4, true)) {
                requestGemInfo();
            }
            this.rightList.handleInput();
            break;
        }
    }

    /**
     * Maps a 1-based level to a colour string for the /Y markup; pairs of levels share a colour,
     * and anything outside 1 to 7 gets the default.
     */
    private static String levelColor(byte level) {
        switch (level) {
        case 1:
        case 2:
            return "0x00ff00";
        case 3:
        case 4:
            return "0x00c6ff";
        case 5:
        case 6:
            return "0xae00ff";
        case 7:
            return "0xaeA040";
        default:
            return "0xfff000";
        }
    }

    private void updateHeader() {
        switch (GameConfig.platform) {
        case 10:
            this.header.toggleButtonLabel();
            break;
        }
    }

    public final void onMessage(Packet packet) {
        switch (packet.type) {
        case 1390: {
            // Message layout: a byte count, then per recipe a short, three strings (the third is
            // dropped), a byte and a short. After that comes a short cost count narrowed to a
            // byte, followed by that many shorts.
            recipes = new Vector();
            byte count = packet.readByte();
            for (int i = 0; i < count; ++i) {
                Record recipe = new Record(this);
                recipe.priority = packet.readShort();
                recipe.text = packet.readString();
                recipe.label = packet.readString();
                // skipped field
                packet.readString();
                recipe.kind = packet.readByte();
                recipe.timeout = packet.readShort();
                recipes.addElement(recipe);
            }
            byte costCount = (byte) packet.readShort();
            costs = new int[costCount];
            for (int i = 0; i < costCount; ++i) {
                costs[i] = packet.readShort();
            }
            this.leftList.setItems(GemSynthScreen.buildLeftItems());
            break;
        }
        case 1401:
            // A 1401 message rebuilds the level rows, so the held counts are read again.
            this.rightList.setItems(this.buildRightItems());
            break;
        }
    }

    /**
     * Builds one two-cell row per recipe, holding its name and label; returns null before the
     * recipes arrive.
     */
    private static MenuItem[] buildLeftItems() {
        if (recipes == null) {
            return null;
        }
        int size = recipes.size();
        MenuItem[] items = new MenuItem[size];
        for (int i = 0; i < size; ++i) {
            items[i] = new MenuItem();
            Record recipe = (Record) recipes.elementAt(i);
            items[i].initCells(2);
            items[i].setCell(0, recipe.text);
            items[i].setCell(1, recipe.label);
        }
        return items;
    }

    /**
     * Builds kind rows for the recipe at the left list's index. Cell 0 holds a fixed icon, cell 1
     * an icon chosen by level pair (rows 8 and up leave it unset), cell 2 an icon from timeout,
     * cell 3 the coloured level and gem name, and cell 4 the held count for priority + i.
     */
    private MenuItem[] buildRightItems() {
        if (this.leftList == null) {
            return null;
        }
        MenuItem selected = this.leftList.getSelectedItem();
        if (selected == null) {
            return null;
        }
        String gemName = selected.getCell(0);
        if (gemName.equals("")) {
            return null;
        }
        int selectedIndex = this.leftList.getSelectedIndex();
        Record recipe = (Record) recipes.elementAt(selectedIndex);
        if (recipe == null) {
            return null;
        }
        int kind = recipe.kind;
        MenuItem[] items = new MenuItem[kind];
        for (int i = 0; i < kind; ++i) {
            gemName = selected.getCell(0);
            items[i] = new MenuItem();
            items[i].initCells(5);
            // 45 is appended as text, not added: if slotBaseA were 100, the cell would be
            // "/Z11045z/".
            items[i].setCell(0, "/Z" + (GameResources.slotBaseA + 10) + 45 + "z/");
            switch (i) {
            case 0:
            case 1:
                items[i].setCell(1, "/Z" + (GameResources.slotBaseB + 10) + 18 + "z/");
                break;
            case 2:
            case 3:
                items[i].setCell(1, "/Z" + (GameResources.slotBaseB + 10) + 19 + "z/");
                break;
            case 4:
            case 5:
                items[i].setCell(1, "/Z" + (GameResources.slotBaseB + 10) + 20 + "z/");
                break;
            case 6:
            case 7:
                items[i].setCell(1, "/Z" + (GameResources.slotBaseB + 10) + 21 + "z/");
                break;
            }
            // Here the parentheses make timeout + 10 a sum before it is appended.
            items[i].setCell(2, "/Z" + (GameResources.slotBaseC + 10) + (recipe.timeout + 10) + "z/");
            items[i].setCell(3, "/Y" + levelColor((byte) (i + 1)) + levelName(i) + gemName + "y/");
            items[i].setCell(4, String.valueOf(GameItemManager.countItems((byte) 0, recipe.priority + i)));
        }
        return items;
    }

    /**
     * Takes a 0-based level. Out-of-range values give an empty string, so row 0's material (-1)
     * and rows from 7 up print no level name.
     */
    private static String levelName(int level) {
        String[] names = new String[]{"一级", "二级", "三级", "四级", "五级", "六级", "七级"};
        if (level >= names.length || level < 0) {
            return "";
        }
        return names[level];
    }

    /**
     * Returns null when the left index is past the end of the list; recipes must be non-null.
     */
    private Record selectedRecipe() {
        int selectedIndex = this.leftList.getSelectedIndex();
        if (selectedIndex >= recipes.size()) {
            return null;
        }
        return (Record) recipes.elementAt(selectedIndex);
    }

    /**
     * Any confirmation sends 1400 with priority + row; a cancel does nothing, and resultCode and
     * data are not read.
     */
    public final void onResult(boolean confirmed, int resultCode, Object data) {
        if (confirmed) {
            Record recipe = this.selectedRecipe();
            if (recipe == null || this.rightList == null) {
                UiManager.openSimplePopup("系统错误请重新打开");
                return;
            }
            int selectedIndex = recipe.priority + this.rightList.getSelectedIndex();
            PacketWriter packet = PacketWriter.obtain((short) 1400);
            packet.writeInt(selectedIndex);
            NetworkClient.queuePacket(packet);
        }
    }

    /**
     * Soft-button hits are consumed without action here, and other touches go to the list of the
     * current state. Every path returns true, so no touch passes through.
     */
    public final boolean handleTouch(int x, int y) {
        if (GraphicUtil.isLeftButtonHit(x, y)) {
            return true;
        }
        if (GraphicUtil.isRightButtonHit(x, y)) {
            return true;
        }
        switch (this.state) {
        case 0:
            if (this.leftList.handlePointerPressed(x, y)) {
                return true;
            }
            break;
        case 2:
            if (this.rightList.handlePointerPressed(x, y)) {
                return true;
            }
            break;
        }
        return true;
    }
}
