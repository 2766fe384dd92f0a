/*
 * Runs the character-creation screen. The up/down inputs switch focus between a four-class
 * carousel and a row of four attribute icons, left/right change the focused index with wraparound,
 * and the name comes from a separate InputForm. onEnter restores the class and attribute from
 * SpriteManager and turns the carousel to match. Submitting queues packet 303 and keeps a waiting
 * popup in background. Reply 306 or the name-error events registered in the constructor (and
 * removed again in onExit) release that popup. Error popups use this screen as their callback, so
 * onResult reopens the name form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Character creation screen - class carousel, attribute selection and name input.
 */
public final class CreateRoleScreen extends UiScreen implements ResultListener, ResponseHandler, CommandListener {

    /**
     * Upper bound for classIndex, set to 3 in onEnter; the wrap checks in onUpdate and handleTouch
     * compare against it.
     */
    private byte maxClass;
    private byte maxSubIndex;
    /**
     * 0 means left/right move the class carousel, 1 means they move attrIndex; up/down toggle
     * between the two.
     */
    private byte focusArea;
    /**
     * Class in 0..maxClass; classIndex / 2 picks the row of descriptions and EquipB.NAMES, so
     * classes 0 and 1 share row 0 and classes 2 and 3 share row 1.
     */
    private byte classIndex;
    /**
     * Column of the selected attribute icon, 0..maxSubIndex.
     */
    private byte attrIndex;
    private InputForm nameInput;
    /**
     * Last name confirmed in the form; it stays empty until a non-blank confirm, and every submit
     * path checks it for blankness first.
     */
    private String roleName = "";
    private Vector slots = null;
    /**
     * Per-icon value passed to drawIcon for the frame of each of the four attribute slots, indexed
     * by slot 0..3.
     */
    private byte[] labelOffsets = new byte[]{0, 3, 6, 5};
    /**
     * Screen height captured in onEnter; the name row is drawn 95 pixels above it.
     */
    private int nameRowY;
    /**
     * Indexed [classIndex / 2][attrIndex], giving one text per class pair and attribute.
     */
    private String[][] descriptions = new String[][]{
            {"体魄强健，攻击猛烈。", "懂操控乾坤之法，驱鬼定身之术。", "身形轻盈飘逸，动作灵巧敏捷。", "双重性格，或悬壶济世，或蛊术杀人。"},
            {"元神牢固，吸天地煞气而化自身之量。", "集天地灵气化妖术成阵，懂幻化迷惑之法。", "行踪鬼魅，来无影去无踪。", "可救同伴于水深火热，亦会置敌人于死地。"}
    };
    private RoleCarousel carousel;
    private DialogWindow confirmDialog;
    private AnimModel raceModel;
    /**
     * Carousel anchor points; handleTouch treats each as a 30 by 60 box centred horizontally on x
     * and starting 50 above y.
     */
    private int[][] hitBoxes = new int[][]{
            {170, 215},
            {230, 185},
            {170, 155},
            {110, 185}
    };

    /**
     * Starts the carousel on slot 1, fills it with four slots covering each type/faction pair, and
     * loads the race label model drawn per class.
     */
    public CreateRoleScreen(boolean p) {
        carousel = new RoleCarousel(hitBoxes, GraphicUtil.marginX + 139, GraphicUtil.marginY + 120);
        carousel.selectedSlot = 1;
        slots = new Vector(4);
        addSlot(0, 0);
        addSlot(0, 1);
        addSlot(1, 0);
        addSlot(1, 1);
        carousel.fillPanels(slots);
        raceModel = GameResources.loadModel("/raceWord.mdl");
        dirty = false;
        // These registrations must match the removals in onExit, or events would keep reaching a
        // closed screen.
        EventBus.addListener((short) -610, this);
        EventBus.addListener((short) -620, this);
        EventBus.addListener((short) -630, this);
        EventBus.addListener((short) -640, this);
        EventBus.addListener((short) -650, this);
        EventBus.addListener((short) 306, this);
    }

    private void addSlot(int type, int faction) {
        EquipB ci = new EquipB();
        ci.type = (byte) type;
        ci.factionIndex = (byte) faction;
        slots.addElement(ci);
    }

    public final void onExit() {
        EventBus.removeListener((short) -610, this);
        EventBus.removeListener((short) -620, this);
        EventBus.removeListener((short) -630, this);
        EventBus.removeListener((short) -640, this);
        EventBus.removeListener((short) -650, this);
        EventBus.removeListener((short) 306, this);
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 29000:
                // Key 29000 submits if a name is confirmed; otherwise it opens the form instead of
                // sending an empty name.
                if (!TextList.isBlank(roleName)) {
                    sendCreateRole(roleName);
                } else {
                    openNameInput();
                }
                return;
        }
    }

    public final void paintScreen(Graphics g) {
        confirmDialog.paint(g);
        setClip(g, 0, 0, getWidth2(), getHeight2());
        int x = 355;
        carousel.drawPanels(g);
        // Four attribute icons start at x 355 and step 65 apart; this geometry must stay in step
        // with the touch loop in handleTouch.
        for (int i = 0; i <= 3; ++i) {
            IconRenderer.drawIcon(GameResources.ICON_SLOT_BG, g, x, 75, -1,
                    ANCHOR_LEFT, 35, true);
            IconRenderer.drawIcon(GameResources.ICON_SLOT_FRAME, g, x + 1, 76, -1,
                    ANCHOR_LEFT, labelOffsets[i], true);
            if (attrIndex == i) {
                GraphicUtil.drawOutlinedString(g, EquipB.NAMES[classIndex / 2][attrIndex],
                        x, 120, 16554754, 0, ANCHOR_LEFT);
                Animation anim = GameResources.getAnimation(GameResources.ANIM_HEAD);
                anim.draw(g, x, 75, 0, false);
                // The head animation on the selected icon only animates while the attribute row
                // has focus.
                if (focusArea == 1) {
                    anim.advance();
                }
            }
            x += 65;
        }
        raceModel.bones[classIndex].paint(g, 190, 173, 0, false);
        g.setColor(16776960);
        String name = "";
        // The form text only chooses between the placeholder and roleName; the drawn name is
        // always the confirmed roleName.
        if (nameInput != null) {
            name = nameInput.getFieldText(0);
        }
        GraphicUtil.drawText(g, "名称：", 325, nameRowY - 95, 20);
        if (name.equals("")) {
            g.setColor(16711680);
        } else {
            g.setColor(16776960);
        }
        if (name.equals("")) {
            GraphicUtil.drawOutlinedString(g, "点击此处输入名称", 420, nameRowY - 95,
                    16711680, 0, 20);
        } else {
            GraphicUtil.drawOutlinedString(g, roleName, 420, nameRowY - 95,
                    16114344, 0, 20);
        }
        setClip(g, 0, 0, getWidth2(), getHeight2());
        setColor(g, 16777215);
        setColor(g, 16771584);
        GraphicUtil.drawWrappedText(g,
                descriptions[classIndex / 2][attrIndex],
                330, 150, ANCHOR_LEFT, (MainGameCanvas.viewWidth >> 1) - 55);
    }

    public final void onEnter() {
        nameRowY = getHeight2();
        focusArea = 0;
        maxClass = 3;
        maxSubIndex = 3;
        confirmDialog = new DialogWindow(DialogWindow.FRAME_24, "创建角色");
        confirmDialog.rightLabel = "确定";
        // The carousel is advanced once per class index so its rotation matches the restored
        // classIndex.
        classIndex = SpriteManager.pendingState;
        for (int i = 0; i < classIndex; ++i) {
            carousel.next();
        }
        attrIndex = SpriteManager.lastState;
    }

    public final void onUpdate() {
        // Input codes 0 and 1 step focusArea down and up, wrapping between 0 and 1.
        if (checkInput(0, true)) {
            focusArea--;
            if (focusArea < 0) {
                focusArea = 1;
            }
        } else if (checkInput(1, true)) {
            focusArea++;
            if (focusArea > 1) {
                focusArea = 0;
            }
        } else if (checkInput(3, true)) {
            switch (focusArea) {
                case 0:
                    // Incrementing pairs with carousel.next and decrementing pairs with
                    // rotateRight, keeping the carousel and classIndex in step before the wrap
                    // below.
                    classIndex++;
                    carousel.next();
                    break;
                case 1:
                    attrIndex++;
                    break;
            }
        } else if (checkInput(2, true)) {
            switch (focusArea) {
                case 0:
                    classIndex--;
                    carousel.rotateRight();
                    break;
                case 1:
                    attrIndex--;
                    break;
            }
        } else if (checkInput(16, true)) {
            openNameInput();
        }
        // classIndex wraps around within 0 to maxClass.
        if (classIndex < 0) {
            classIndex = maxClass;
        }
        if (classIndex > maxClass) {
            classIndex = 0;
        }
        // Same wrap for the attribute: 3 + 1 becomes 0 and 0 - 1 becomes 3.
        if (attrIndex < 0) {
            attrIndex = maxSubIndex;
        }
        if (attrIndex > maxSubIndex) {
            attrIndex = 0;
        }
        if (checkInput(16, true)) {
            openNameInput();
        }
        // Input 9 submits; a blank name only shows a prompt popup rather than opening the form.
        if (checkInput(9, true)) {
            if (!TextList.isBlank(roleName)) {
                sendCreateRole(roleName);
            } else {
                UiManager.openSimplePopup("请输入角色名称");
            }
        }
        if (isCancelPressed()) {
            hide();
        }
        // Clears key state after this frame's checks so the same press is not read again.
        KeyState.clearAll();
    }

    /**
     * If the form already has text, it is reset to the last confirmed roleName so unconfirmed
     * edits are dropped; otherwise a new form is built with one field limited to 7 characters.
     */
    private void openNameInput() {
        if (nameInput != null && nameInput.getFieldText(0) != null
                && !nameInput.getFieldText(0).equals("")) {
            nameInput.setFieldText(0, roleName);
        } else {
            nameInput = new InputForm("角色名称");
            nameInput.addConfirmCommand();
            nameInput.addBackCommand();
            nameInput.addTextField("角色名（请勿使用网络禁用关键词和特殊符号，最多7个字符）",
                    "", 7, 0);
            nameInput.setCommandListener(this);
        }
        showDisplayable(nameInput);
    }

    /**
     * Packet 303 carries the name, then the class parity (0 for even classIndex), then 1 for
     * classes 2 and 3, then attrIndex. For example, classIndex 3 gives 1,1, and classIndex 1 gives
     * 1,0.
     */
    private void sendCreateRole(String name) {
        PacketWriter pw = PacketWriter.obtain((short) 303);
        pw.writeUTF(name);
        pw.writeByte((classIndex + 2) % 2 == 0 ? 0 : 1);
        pw.writeByte(classIndex > 1 ? 1 : 0);
        pw.writeByte((int) attrIndex);
        NetworkClient.queuePacket(pw);
        // The popup is kept in background so releaseBackground can close it when the reply or an
        // error arrives.
        background = UiManager.openSimplePopup("正在创建角色");
    }

    /**
     * Result 0 closes the screen. The listed error codes show a popup, and any other code only
     * releases the waiting popup, leaving the screen open.
     */
    public final void onMessage(Packet msg) {
        switch (msg.type) {
            case 306:
                releaseBackground();
                byte result = msg.readByte();
                switch (result) {
                    case 0:
                        hide();
                        break;
                    case -20:
                        showError("角色名称已被使用");
                        break;
                    case -27:
                        // A null callback means dismissing this error does not reopen the name
                        // form.
                        UiManager.openCallbackPopup("系统错误，创建角色失败",
                                (short) -1, null, null, false);
                        break;
                    case -25:
                        showError("角色名过长，不能超过8个字");
                        break;
                }
                break;
        }
    }

    /**
     * Each registered name-error code maps to one message; the others are ignored.
     */
    public final void onEvent(int eventCode, Object arg) {
        switch (eventCode) {
            case -650:
                showError("角色名称过短，不能低于2个字");
                break;
            case -640:
                showError("角色名称过长，不能超过16个字");
                break;
            case -630:
                showError("角色名称不能空");
                break;
            case -620:
                showError("角色名称不能含有敏感词");
                break;
            case -610:
                showError("角色名称不能含有非法字符");
                break;
        }
    }

    /**
     * Closes the waiting popup first. Passing this as the callback makes onResult reopen the name
     * form when the error is dismissed.
     */
    private void showError(String msg) {
        releaseBackground();
        MessageBox mb = UiManager.openCallbackPopup(msg, (short) -1, null, this, false);
        mb.kind = -122;
    }

    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) {
            return true;
        }
        // Tapping carousel anchor i advances the carousel i steps and adds i to classIndex. For
        // example, classIndex 2 plus 3 steps gives 5, which becomes (5 % 3) - 1 = 1.
        for (int i = 0; i < hitBoxes.length; ++i) {
            if (GraphicUtil.isPointInRect(x, y, hitBoxes[i][0] - 15,
                    hitBoxes[i][1] - 50, 30, 60)) {
                if (i > 3) {
                    i = (byte) ((i % 3) - 1);
                }
                byte steps = (byte) i;
                for (byte j = 0; j < steps; ++j) {
                    carousel.next();
                }
                classIndex += steps;
                if (classIndex > maxClass) {
                    classIndex = (byte) ((classIndex % maxClass) - 1);
                }
                if (classIndex < 0) {
                    classIndex = 2;
                }
                focusArea = 0;
                return true;
            }
        }
        // These rectangles mirror the icon positions in paintScreen; a hit selects that attribute
        // and moves focus to the attribute row.
        for (int i = 0; i < 4; ++i) {
            if (GraphicUtil.isPointInRect(x, y, 355 + i * 65, 75,
                    IconRenderer.cellWidth, IconRenderer.cellHeight)) {
                focusArea = 1;
                attrIndex = (byte) i;
                return true;
            }
        }
        // Rectangle covering the name row; the touch opens the form but still returns false.
        if (GraphicUtil.isPointInRect(x, y, 319, 252, 300, 60)) {
            openNameInput();
        }
        return false;
    }

    /**
     * A confirm with non-blank text stores roleName and returns to this screen. A blank confirm
     * leaves the form showing, and the back command returns without changing roleName.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (nameInput.isConfirm(cmd)) {
            String text = nameInput.getFieldText(0);
            if (!TextList.isBlank(text)) {
                roleName = text;
                showCoreScreen();
            }
        } else {
            showCoreScreen();
        }
    }

    /**
     * Callback from error popups opened by showError; it sends the player straight back to the
     * name form.
     */
    public final void onResult(boolean confirmed, int context, Object result) {
        showDisplayable(nameInput);
    }
}
