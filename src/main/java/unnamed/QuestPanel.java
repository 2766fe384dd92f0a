/*
 * Shows one quest's details on platform 10. onEnter builds the dialog frame, the hint panel and
 * the objective text lines. paintScreen draws them with a scrolling objective list and an
 * eight-slot reward grid, while onUpdate and handleTouch move a cursor over those slots. Using an
 * occupied slot sends an item request. onKey opens a menu of path targets, and choosing one sets
 * the navigator target and clears active, so the next onUpdate hides this panel and activePanel.
 * onEnter has to run before painting or updating on platform 10, since it creates the dialog and
 * info panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuestPanel extends UiScreen {
    /**
     * Whether this dialog is currently active.
     */
    public boolean active = false;

    private DialogWindow dialogWindow;
    private InfoPanel info;
    /**
     * Left edge for text and the reward grid, taken from the screen margin in onEnter.
     */
    private int panelX;

    /**
     * View height captured when the panel is entered.
     */
    private int panelY;

    /**
     * Horizontal step between reward slots, used by the touch hit test; painting computes the same
     * cellWidth + 3 step itself.
     */
    private int itemSpacing;

    /**
     * The item/quest data to display.
     */
    private GoodsInfo quest;

    /**
     * The objective list is drawn only when this is a TaskListScreen, and it is hidden together
     * with this panel once active is false.
     */
    public static UiScreen activePanel;
    /**
     * Paint counter that paces the objective scroll.
     */
    private int scrollTick;
    /**
     * One name[hp/maxHp] line per quest attribute, filled in onEnter.
     */
    private Vector questLines = new Vector();
    /**
     * Cursor over the reward grid, kept within 0..7 by the wrap in onUpdate.
     */
    private byte selectedSlot;
    /**
     * Null until buildOptionMenu succeeds; while visible it takes key input in place of the grid
     * and is painted on top.
     */
    private OptionMenu optionMenu;
    /**
     * Number of lines the objective list has moved up; it returns to 0 once the list has scrolled
     * fully out of the box.
     */
    private int scrollOffset;

    public QuestPanel(GoodsInfo quest) {
        this.quest = quest;
    }

    public final void onExit() {
        active = false;
    }

    public final void paintScreen(Graphics graphics) {
        // Only platform 10 draws the panel body; the option menu below is painted on every
        // platform.
        switch (GameConfig.platform) {
            case 10:
                dialogWindow.paint(graphics);
                if (quest != null) {
                    graphics.setColor(16114344);
                    info.paint(graphics);
                    graphics.setColor(16771584);
                    int textTop = panelY / 3 + 30;
                    if (activePanel instanceof TaskListScreen) {
                        // The scrolling list is used when there are more than two attributes; with
                        // fewer they are drawn as static lines.
                        if (quest.attributes != null && quest.attributes.length > 2) {
                            int clipHeight = 100;
                            int clipWidth = 270;
                            int clipY = 151;
                            int clipX = 33;
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);

                            // Scrolling list of objective lines
                            for (int line = 0; line < questLines.size(); line++) {
                                String text;
                                if ((text = (String) questLines.elementAt(line)) != null) {
                                    graphics.drawString(text, clipX, clipY + clipHeight - (scrollOffset - line) * GraphicUtil.fontHeight, ANCHOR_LEFT);
                                }
                            }

                            // Once the slot after the last line has passed above the box's top,
                            // the scroll restarts. With 4 lines and fontHeight 20 that happens
                            // when scrollOffset reaches 10, since 100 - 6*20 = -20.
                            if (clipHeight - (scrollOffset - questLines.size()) * GraphicUtil.fontHeight < 0) {
                                scrollOffset = 0;
                            }

                            // After the first cycle this advances one line every 13th paint: the
                            // reset leaves scrollTick at 1 after the increment below, and the
                            // check next passes when it reaches 13.
                            if (scrollTick > 12) {
                                scrollOffset++;
                                scrollTick = 0;
                            }

                            scrollTick++;
                            // Restores a full-view clip so later drawing is not confined to the
                            // list box.
                            graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
                        } else {
                            // Reached with no attributes or at most two, so each one goes in the
                            // left column, one font height apart, starting at textTop.
                            int lineY = textTop;
                            if (quest.attributes != null) {
                                for (int index = 0; index < quest.attributes.length; index++) {
                                    if (index <= 4) {
                                        drawString(graphics, quest.attributes[index].name + "[" + quest.attributes[index].hp + "/" + quest.attributes[index].maxHp + "]", panelX, lineY, ANCHOR_LEFT);
                                        lineY += GraphicUtil.fontHeight;
                                    } else {
                                        drawString(graphics, quest.attributes[index].name + "[" + quest.attributes[index].hp + "/" + quest.attributes[index].maxHp + "]", panelX + (MainGameCanvas.viewWidth >> 1), panelY / 3 + 10 + (index - 2) * GraphicUtil.fontHeight, ANCHOR_LEFT);
                                        lineY += GraphicUtil.fontHeight;
                                    }
                                }
                            }
                        }
                    }

                    // The reward headers, the level and cooldown figures and the slot grid are
                    // drawn only when requiredItems is non-null.
                    if (quest.requiredItems != null) {
                        graphics.drawString("\u4efb\u52a1\u5956\u52b1:", panelX, 250, UiScreen.ANCHOR_LEFT);
                        graphics.drawString("\u56fa\u5b9a\u5956\u52b1", panelX + 300, 150, UiScreen.ANCHOR_LEFT);
                        graphics.drawString("\u53ef\u9009\u5956\u52b1", panelX + 300, 230, UiScreen.ANCHOR_LEFT);
                        // A zero level or cooldown hides that icon and its number.
                        if (quest.level != 0) {
                            IconRenderer.drawIcon(GameResources.SLOT_ICON_REWARD, graphics, panelX + 105, 285, -1, UiScreen.ANCHOR_LEFT, 4, true);
                            graphics.drawString(String.valueOf(quest.level), panelX + 155, 280, UiScreen.ANCHOR_LEFT);
                        }

                        if (quest.cooldown != 0) {
                            IconRenderer.drawIcon(GameResources.SLOT_ICON_REWARD, graphics, panelX, 285, -1, UiScreen.ANCHOR_LEFT, 0, true);
                            graphics.drawString(String.valueOf(quest.cooldown), panelX + 20, 280, UiScreen.ANCHOR_LEFT);
                        }

                        // Two rows of four reward slots
                        int slotX = panelX + 301;
                        int slotY = 181;
                        for (int slot = 0; slot < 8; slot++) {
                            GraphicUtil.drawIcon(graphics, slotX - 1, slotY - 1);
                            SlotState objective;
                            if ((objective = TaskManager.getObjective(quest, slot)) != null) {
                                byte badge = Item.getImage(objective.kind);
                                byte frame;
                                // A flagB of 1 forces the plain frame; otherwise flagA picks the
                                // icon type.
                                if (objective.flagB == 1) {
                                    frame = GameResources.SLOT_FRAME_PLAIN;
                                } else {
                                    frame = Item.iconTypeOf(objective.flagA);
                                }

                                // A negative badge skips the equipment frame sprite.
                                if (badge >= 0) {
                                    IconRenderer.drawIcon(GameResources.equipFrameSprite, graphics, slotX, slotY, -1, UiScreen.ANCHOR_LEFT, badge, true);
                                }

                                IconRenderer.drawIconWithBadge(frame, graphics, slotX, slotY, -1, UiScreen.ANCHOR_LEFT, objective.flagC, true, (byte) objective.timer);
                            }
                            // The cursor animation advances only while it is drawn on the selected
                            // slot.
                            if (slot == selectedSlot) {
                                Animation cursor;
                                (cursor = GameResources.getAnimation(GameResources.ANIM_HEAD)).draw(graphics, slotX, slotY - 1, UiScreen.ANCHOR_LEFT, false);
                                cursor.advance();
                            }
                            slotX += IconRenderer.cellWidth + 3;
                            if (slot == 3) {
                                slotX = panelX + 301;
                                slotY = 261;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (optionMenu != null && optionMenu.visible) {
            optionMenu.paint(graphics);
        }
        return;
    }

    public final void onUpdate() {
        if (GameConfig.platform == 10) {
            info.update();
        }
        // Once active has been cleared, by the close key, a chosen path target or onExit, this
        // update hides both this panel and activePanel.
        if (!active) {
            hide();
            if (activePanel != null) {
                activePanel.hide();
            }
        }
        // A visible option menu takes all key handling and leaves the grid cursor untouched.
        if (optionMenu != null && optionMenu.visible) {
            optionMenu.update();
        } else {
            if (KeyState.consumeKey(10, true)) {
                active = false;
                hide();
            }

            if (KeyState.consumeKey(4, true)) {
                useSelectedItem();
            }

            // Codes 0 and 1 move a whole row of four and codes 2 and 3 move a single slot; only
            // one move is applied per update.
            if (KeyState.consumeKey(0, true)) {
                selectedSlot -= 4;
            } else if (KeyState.consumeKey(1, true)) {
                selectedSlot += 4;
            } else if (KeyState.consumeKey(2, true)) {
                selectedSlot--;
            } else if (KeyState.consumeKey(3, true)) {
                selectedSlot++;
            }

            // Wrapping goes to the far end rather than by row: from slot 6 a row move of +4 gives
            // 10, which becomes 0, and from slot 1 a move of -4 gives -3, which becomes 7.
            if (selectedSlot >= 8) {
                selectedSlot = 0;
            } else if (selectedSlot < 0) {
                selectedSlot = 7;
            }

            KeyState.clearAll();
            return;
        }
    }

    /**
     * Captures layout values each time the panel opens. On platform 10 it also builds the dialog,
     * the hint panel at (25,60) sized 588x68, and one text line per quest attribute for the
     * scrolling list.
     */
    public final void onEnter() {
        active = true;
        panelX = GraphicUtil.marginX;
        panelY = MainGameCanvas.viewHeight;
        itemSpacing = IconRenderer.cellWidth + 3;
        if (GameConfig.platform == 10) {
            dialogWindow = new DialogWindow(DialogWindow.defaultStyle, "\u4efb\u52a1\u8be6\u60c5");
            info = new InfoPanel();
            info.x = 25;
            info.y = 60;
            info.width = 588;
            info.height = 68;
            info.setText(quest.hintText);
            if (quest.attributes != null) {
                for (int index = 0; index < quest.attributes.length; index++) {
                    questLines.addElement(quest.attributes[index].name + "[" + quest.attributes[index].hp + "/" + quest.attributes[index].maxHp + "]");
                }
            }
        }
    }

    public final void onKey(int key) {
        switch (key) {
            default:
                break;

            // Confirmation from the option menu. The selected index picks the same entry of
            // quest.effects that buildOptionMenu listed, its value becomes the navigator target,
            // and clearing active closes the panel on the next update.
            case 24000:
                if (optionMenu != null) {
                    TextEntry[] targets = quest.effects;
                    PathNavigator.setTarget(targets[optionMenu.selectedIndex].value);
                    active = false;
                }
                break;
            // Both codes open the path-target menu.
            case 29000:
                buildOptionMenu();
                break;
            case 403:
                buildOptionMenu();
                break;

        }
    }

    private void buildOptionMenu() {
        TextEntry[] targets;
        int count;
        // With no effects a popup is shown instead, and optionMenu keeps its previous value.
        if ((count = (targets = quest.effects).length) <= 0) {
            UiManager.createPopup("\u6ca1\u6709\u5bfb\u8def\u4fe1\u606f", 3000);
        } else {
            // values and labels are parallel arrays, so menu index i maps back to
            // quest.effects[i].
            int[] values = new int[count];
            String[] labels = new String[count];

            for (int index = 0; index < count; index++) {
                values[index] = targets[index].value;
                labels[index] = targets[index].text;
            }

            optionMenu = new OptionMenu(values, labels, this);
            optionMenu.visible = true;
        }
    }

    private void useSelectedItem() {
        SlotState itemSlot;
        // An empty slot does nothing; otherwise the slot's flagA and id are sent with -1 as the
        // third argument.
        if ((itemSlot = TaskManager.getObjective(quest, selectedSlot)) != null) {
            GameItemManager.requestRollResult(itemSlot.flagA, itemSlot.id, -1);
        }
    }

    /**
     * A touch goes to the base screen, then the info panel, then the reward grid. Grid hit boxes
     * start at (330,180) and step itemSpacing across and 80 down, so slot 6 is at x 330 +
     * 2*itemSpacing, y 260. Tapping the selected slot uses it; tapping any other slot selects it.
     */
    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) {
            return true;
        }
        if (info.handleTouch(x, y)) {
            return true;
        }
        for (int slot = 0; slot < 8; slot++) {
            if (GraphicUtil.isPointInRect(x, y, 330 + slot % 4 * itemSpacing, 180 + slot / 4 * 80, IconRenderer.cellWidth,
                    IconRenderer.cellHeight)) {
                if (slot == selectedSlot) {
                    useSelectedItem();
                } else {
                    selectedSlot = (byte) slot;
                }
            }
        }
        // A touch the visible menu does not handle closes it, and every touch that reaches this
        // point is reported as handled.
        if (optionMenu != null && optionMenu.visible) {
            if (!optionMenu.handleTouch(x, y)) {
                optionMenu.visible = false;
            }
            return true;
        }
        return true;
    }
}
