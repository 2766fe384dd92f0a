/*
 * Shows a list of nine editable preset phrases followed by up to ten recent phrases, with an
 * insert/edit menu and an edit form. onEnter builds the title bar and a PagedList from buildItems.
 * onUpdate, onKey and handleTouch route input to the menu (ids 1240 and 1250), to closing, or to
 * the list. The edit form's OK command, handled in commandAction, either inserts text into the
 * recent phrases or overwrites a preset and rewrites all presets to record store "speak", then
 * rebuilds the list. presetPhrases, recentPhrases and presetsRead are static, so they are shared
 * by all instances, and stored presets are read only on the first buildItems call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class QuickSpeechScreen extends UiScreen implements CommandListener {

    private DialogWindow titleBar;
    public PagedList phraseList;
    private ChatForm editForm;
    private Menu2 insertMenu;

    /**
     * Holds the x coordinate of the last touch, which onKey 11000/29000 uses to decide which half
     * of the screen was pressed.
     */
    private int lastKey;
    /**
     * Set when insert is chosen with no listener; onUpdate then hides the screen on its next call.
     */
    private boolean closeRequested;
    /**
     * When a listener is set, insert and the right soft key forward codes 8000 and 7000 to it
     * instead of closing the screen.
     */
    private ScreenLifecycle listener;

    /**
     * Preset i is stored as record i+1 of "speak". Entries are replaced by an edit or by the first
     * read from the store.
     */
    private static String[] presetPhrases = {"你好", "谢谢", "对不起", "再见", "不好意思", "这边来", "Help！", " >_<", "自定义"};

    /**
     * Newest phrase first, capped at 10 entries by addRecentPhrase; stays null until the first
     * phrase is added.
     */
    private static Vector recentPhrases;

    /** Whether the presets saved by an edit (records 1..9 of "speak") were read back. */
    private static boolean presetsRead;

    public QuickSpeechScreen() {
    }

    public QuickSpeechScreen(ScreenLifecycle screenListener) {
        this.listener = screenListener;
    }

    public final void onExit() {
        // empty
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 11000:
            case 29000:
                // Example: with viewWidth 640, a touch at x 400 (above 320) hides the screen,
                // while a touch at x 100 opens the menu.
                if (this.lastKey > (MainGameCanvas.viewWidth >> 1)) {
                    hide();
                    break;
                }
                this.showInsertMenu();
                break;

            // 1240 is the menu's insert id.
            case 1240:
                if (this.listener == null) {
                    this.closeRequested = true;
                    break;
                }
                this.listener.onKey(8000);
                break;

            case 1230:
                hide();
                break;

            case 1250:
                // 1250 is the edit id. It opens a ChatForm prefilled with the selected item's
                // label, and the result comes back through commandAction.
                this.editForm = new ChatForm("编辑语言",
                        this.phraseList.getItems()[this.phraseList.getSelectedIndex()].label);
                this.editForm.setCommandListener(this);
                showDisplayable(this.editForm);
                break;

            case 0:
                // Code 0 only toggles the title bar's button label, the same toggle that
                // showInsertMenu applies.
                this.titleBar.toggleButtonLabel();
                break;
        }
    }

    public final void paintScreen(Graphics graphics) {
        this.titleBar.paint(graphics);
        this.phraseList.paint(graphics);
    }

    public final void onEnter() {
        // The title bar and list are rebuilt on every entry, so the list picks up edits and newly
        // added recent phrases.
        this.titleBar = new DialogWindow(DialogWindow.FRAME_7, "快速发言");

        this.phraseList = new PagedList(GraphicUtil.marginX + 20, GraphicUtil.marginY,
                MainGameCanvas.viewWidth - 120,
                GraphicUtil.contentHeight - 110,
                200, 20,
                buildItems(), this);
        this.phraseList.highlightSelected = true;
        this.phraseList.pagerVisible = true;
    }

    public final void onUpdate() {
        // 处理按键
        if (checkInput(9, true) || checkInput(4, true)) {
            showInsertMenu();
        }
        // Closes on key 10 or after a pending insert request, dropping any edit form first.
        if (checkInput(10, true) || this.closeRequested) {
            editForm = null;
            hide();
        }

        // The list receives input on every update, after the menu and close checks.
        this.phraseList.handleInput();
    }

    /**
     * 显示插入菜单
     */
    private void showInsertMenu() {
        // The menu is created once and reused on every later opening.
        if (this.insertMenu == null) {
            int[] menuIds = {1240, 1250};
            String[] menuLabels = {"插入", "编辑"};
            this.insertMenu = new Menu2(menuIds, menuLabels, this);
        }
        UiManager.pushWindow(this.insertMenu);
        this.titleBar.toggleButtonLabel();
    }


    /**
     * 编辑窗口回调
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.editForm != null) {
            if (command == this.editForm.okCommand) {
                // Indices at or beyond the preset count refer to recent phrases. The edited text
                // is inserted at that position, shifting the old entry down rather than replacing
                // it; e.g. 9 presets and selected index 10 insert at recent position 1.
                if (this.phraseList.getSelectedIndex() >= presetPhrases.length) {
                    recentPhrases.insertElementAt(this.editForm.contentField.getString(), this.phraseList.getSelectedIndex() - presetPhrases.length);
                } else {
                    presetPhrases[phraseList.getSelectedIndex()] = this.editForm.contentField.getString();
                    // A preset edit rewrites all nine records, not only the one that changed.
                    RecordStore store = RecordCache.openStore("speak");
                    for (int i = 0; i < presetPhrases.length; i++) {
                        String phrase = presetPhrases[i];
                        try {
                            // The stored bytes are the phrase encoded as UTF-8.
                            byte[] data = phrase.getBytes("utf-8");
                            // Record ids start at 1, hence i+1. A failing record is printed and
                            // the loop moves on to the next one.
                            RecordCache.writeRecord(store, data, i + 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    RecordCache.closeStore(store);
                }
            }

            showDisplayable(this.editForm);
            showCoreScreen();
            // Runs after OK and after any other command alike, so the list always reflects the
            // current arrays.
            this.phraseList.setItems(buildItems());
        }
    }

    public static void addRecentPhrase(String phrase) {
        if (recentPhrases == null) {
            recentPhrases = new Vector();
        }
        recentPhrases.insertElementAt(phrase, 0);
        if (recentPhrases.size() > 10) {
            // Anything beyond 10 entries is dropped, which removes the oldest phrases.
            recentPhrases.setSize(10);
        }
    }

    private static MenuItem[] buildItems() {
        // Runs once per run. Records that come back null keep the built-in text.
        if (!presetsRead) {
            presetsRead = true;
            // In the form commandAction writes them: preset i in record i+1, UTF-8.
            RecordStore store = RecordCache.openStore("speak");
            for (int i = 0; i < presetPhrases.length; i++) {
                byte[] data = RecordCache.readRawRecord(store, i + 1);
                if (data != null) {
                    try {
                        presetPhrases[i] = new String(data, "utf-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            RecordCache.closeStore(store);
        }
        if (presetPhrases == null || presetPhrases.length <= 0) {
            return null;
        }
        int len = 0;
        if (recentPhrases != null) {
            len = recentPhrases.size();
        }
        // Presets come first, then recent phrases. Example: 9 presets and 3 recent phrases give 12
        // items, with recent entry 0 at item 9.
        MenuItem[] items = new MenuItem[presetPhrases.length + len];
        for (int i = 0; i < presetPhrases.length; i++) {
            items[i] = new MenuItem();
            if (presetPhrases[i] != null) {
                items[i].label = presetPhrases[i];
            }
        }
        if (recentPhrases != null) {
            for (int i = presetPhrases.length; i < (len + presetPhrases.length); i++) {
                // A null recent entry leaves its slot in the array null.
                if (recentPhrases != null && recentPhrases.elementAt(i - presetPhrases.length) != null) {
                    items[i] = new MenuItem();
                    items[i].label = String.valueOf(recentPhrases.elementAt(i - presetPhrases.length));
                }
            }
        }

        return items;
    }

    /**
     * Always returns true, so every touch is consumed even when it misses both buttons and the
     * list.
     */
    public final boolean handleTouch(int x, int y) {
        // 记录按下位置,用于软键判断
        this.lastKey = x;

        // 左侧按钮: 菜单
        if (GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
            if (this.insertMenu == null) {
                int[] menuIds = {1240, 1250};
                String[] menuLabels = {"插入", "编辑"};
                this.insertMenu = new Menu2(menuIds, menuLabels, this);
            }
            UiManager.pushWindow(this.insertMenu);
            this.titleBar.toggleButtonLabel();
            return true;
        }

        // 右侧软键: 关闭
        if (GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30)) {
            // This is the right soft-key rect starting at (501,320), 82 by 30. It closes directly,
            // or forwards 7000 when a listener is set.
            if (this.listener == null) {
                this.editForm = null;
                hide();
            } else {
                this.listener.onKey(7000);
            }
            return true;
        }

        // 点击列表区域
        if (this.phraseList.handlePointerPressed(x, y)) {
            return true;
        }

        return true;
    }
}
