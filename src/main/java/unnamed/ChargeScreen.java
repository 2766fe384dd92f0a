/*
 * Runs a recharge-card screen as a small state machine. onEnter fills the shared
 * ChargeCatalog.records vector with ChargeOption records. Rows link to other records by matching a
 * row's counts value to a record's category, and a record's quality remembers its parent for going
 * back. onUpdate reads keys each frame. Picking a denomination opens an InputForm for serial and
 * password. Its confirm command shows a summary, and the Menu2 choice routed back to onKey queues
 * packet 17300. Events 32000, 32100 and 32200 switch state from outside, and onExit undoes what
 * onEnter set up.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChargeScreen extends UiScreen implements ResponseHandler, CommandListener {
	/**
	 * Holds exactly one of the STATE_ constants at a time, even though they are bit values;
	 * onUpdate and paintScreen both switch on it, and it starts in browsing.
	 */
	private byte stateId = STATE_BROWSING;
	/**
	 * Index into ChargeCatalog.records of the record whose rows itemList shows; every change is
	 * followed by itemList.setItems(buildItems(selectedIndex)) so the two stay in step, and list
	 * row i then matches index i of that record's arrays.
	 */
	private byte selectedIndex;

	private DialogWindow titleBar;
	private PagedList itemList;
	/**
	 * Built lazily by showInputForm and then reused, so the same two fields come back when the
	 * user picks the re-enter option from the confirm menu.
	 */
	private InputForm inputForm;
	private String loadingText = "\u6b63\u5728\u52a0\u8f7d...";
	/**
	 * The three carrier rule texts are assigned in onEnter and shown in the info panel when the
	 * last row of that carrier's denomination list is picked.
	 */
	private String mobileRules;
	private String unicomRules;
	private String telecomRules;
	/**
	 * Row picked inside the other-ways record, or -1 for none; getFieldValue reads that row from
	 * the last catalog record, and going back out of that record resets it to -1.
	 */
	private int selectedFieldIndex = -1;

	/**
	 * Shared by three uses: carrier rules, the confirmation summary from commandAction, and
	 * ChargeCatalog.message from event 32200; it is painted only in the confirming and detail
	 * states.
	 */
	private InfoPanel infoPanel;
	
	// 状态 1：下一帧关闭界面
	private static final byte STATE_CLOSING = 1;
	/**
	 * Splash waits for a server reply after a request packet; only key 10 leaves it, and that
	 * returns to the main menu record.
	 */
	private static final byte STATE_SPLASH = 16;
	private static final byte STATE_BROWSING = 2;
	/**
	 * Confirming shows the summary and waits for key 9 (options menu) or key 10 (close the
	 * screen).
	 */
	private static final byte STATE_CONFIRMING = 4;
	/**
	 * Detail shows rules or a message; key 9 or 10 returns to browsing with the list unchanged.
	 */
	private static final byte STATE_DETAIL = 8;

	/**
	 * Category codes name the catalog records and also act as link targets: a row whose counts
	 * value equals a record's category opens that record, while -1 marks a row that links nowhere.
	 */
	private static final byte CATEGORY_MAIN = 2;
	private static final byte CATEGORY_CARD_TYPES = 4;
	private static final byte CATEGORY_MOBILE_CARD = 8;
	private static final byte CATEGORY_UNICOM_CARD = 16;
	private static final byte CATEGORY_TELECOM_CARD = 32;
	private static final byte CATEGORY_OTHER = 64;

    public final void onEnter() {
        // Assigned on every entry, so each rules string is ready before any detail request can
        // reach selectAmount.
        mobileRules = "1\uff0e \u5e8f\u5217\u53f717\u4f4d\uff0c\u5bc6\u780118\u4f4d\uff0c\u201c\u4e2d\u56fd\u79fb\u52a8\u201d\u53d1\u884c\u7684\u5145\u503c\u5361\u90fd\u53ef\u5145\u503c\u3002\n2\uff0e \u76ee\u524d\u6211\u4eec\u53ea\u652f\u630110\u5143\uff0c30\u5143\uff0c50\u5143\uff0c100\u5143\uff0c300\u5143\u548c500\u5143\u9762\u503c\u7684\u79fb\u52a8\u5145\u503c\u5361\u3002\n3\uff0e \u652f\u6301\u9644\u4ef6\u5471\u5471\u901a\u5145\u503c\u5361\uff08\u5e8f\u5217\u53f716\u4f4d\uff0c\u5bc6\u780117\u4f4d\uff09\u652f\u4ed8\uff0c\u652f\u6301\u6c5f\u82cf\u79fb\u52a8\u5145\u503c\u5361\uff08\u5e8f\u5217\u53f716\u4f4d\uff0c\u5bc6\u780117\u4f4d\uff09\u652f\u4ed8\uff0c\u652f\u6301\u6d59\u6c5f\u79fb\u52a8\u7535\u5b50\u7f34\u8d39\u5238\uff08\u5e8f\u5217\u53f710\u4f4d\uff0c\u5bc6\u78018\u4f4d\uff09\u652f\u6301\uff0c\u652f\u6301\u8fbd\u5b81\u79fb\u52a8\u5145\u503c\u5361\uff08\u5e8f\u5217\u53f716\u4f4d\uff0c\u5bc6\u780121\u4f4d\uff09\u652f\u4ed8\u3002\n4\uff0e \u5145\u503c\u5361\u5185\u7684\u91d1\u989d\u5c06\u4e00\u6b21\u5168\u989d\u6263\u9664\uff0c\u8bf7\u52a1\u5fc5\u9009\u62e9\u4e0e\u60a8\u5145\u503c\u5361\uff08\u975e\u5f69\u94c3\u5145\u503c\u5361\uff09\u9762\u989d\u76f8\u540c\u7684\u6d88\u8d39\u91d1\u989d\u3002\u5982\u679c\u60a8\u9009\u62e9\u7684\u6d88\u8d39\u91d1\u989d\u5c0f\u4e8e\u5145\u503c\u5361\u7684\u5b9e\u9645\u9762\u989d\uff0c\u6211\u4eec\u5c06\u65e0\u6cd5\u7ed9\u60a8\u9000\u8fd8\u5dee\u989d\u90e8\u5206\u3002\n5\uff0e \u8bf7\u4ed4\u7ec6\u8f93\u5165\u60a8\u6240\u6301\u5361\u7684\u5e8f\u5217\u53f7\u548c\u5bc6\u7801\uff0c\u82e5\u56e0\u8f93\u5165\u9519\u8bef\u5bfc\u81f4\u5145\u503c\u5361\u5931\u6548\uff0c\u6211\u4eec\u5c06\u65e0\u6cd5\u4e3a\u60a8\u63d0\u4f9b\u8865\u6551\u670d\u52a1\u3002\n6\uff0e \u4e0d\u652f\u6301\u6240\u6709\u9762\u989d\u7684\u5f69\u94c3\u5145\u503c\u5361\u652f\u4ed8\u3002\n7\uff0e \u5145\u503c\u89c6\u7f51\u7edc\u72b6\u51b5\uff0c\u5c06\u57281-30\u5206\u949f\u5185\u5230\u8d26\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002\u82e5\u8d85\u8fc730\u5206\u949f\u4ecd\u672a\u5230\u8d26\uff0c\u8bf7\u62e8\u6253\u5ba2\u670d\u7535\u8bdd\u3002\n8\uff0e \u5145\u503c\u5ba2\u670d\u7535\u8bdd\uff1a55550100 ";
        unicomRules = "1. \u8054\u901a\u5145\u503c\u5361\u652f\u4ed8\u76ee\u524d\u652f\u6301\u5168\u56fd\u8054\u901a\u5145\u503c\u5361\uff1a\u5361\u53f715\u4f4d\uff0c\u5bc6\u780119\u4f4d\u3002\n2. \u76ee\u524d\u4ec5\u652f\u630120\u5143\uff0c30\u5143\uff0c50\u5143\uff0c100\u5143\uff0c300\u5143\u548c500\u5143\u9762\u503c\u7684\u8054\u901a\u5145\u503c\u5361\u3002\n3. \u5145\u503c\u5361\u5185\u7684\u91d1\u989d\u5c06\u4e00\u6b21\u5168\u989d\u6263\u9664\uff0c\u8bf7\u52a1\u5fc5\u9009\u62e9\u4e0e\u60a8\u5145\u503c\u5361\uff08\u975e\u5f69\u94c3\u5145\u503c\u5361\uff09\u9762\u989d\u76f8\u540c\u7684\u6d88\u8d39\u91d1\u989d\u3002\u5982\u679c\u60a8\u9009\u62e9\u7684\u6d88\u8d39\u91d1\u989d\u5c0f\u4e8e\u5145\u503c\u5361\u7684\u5b9e\u9645\u9762\u989d\uff0c\u6211\u4eec\u5c06\u65e0\u6cd5\u7ed9\u60a8\u9000\u8fd8\u5dee\u989d\u90e8\u5206\u3002\n4. \u8bf7\u4ed4\u7ec6\u8f93\u5165\u60a8\u6240\u6301\u5361\u7684\u5e8f\u5217\u53f7\u548c\u5bc6\u7801\uff0c\u82e5\u56e0\u8f93\u5165\u9519\u8bef\u5bfc\u81f4\u5145\u503c\u5361\u5931\u6548\uff0c\u6211\u4eec\u5c06\u65e0\u6cd5\u4e3a\u60a8\u63d0\u4f9b\u8865\u6551\u670d\u52a1\u3002\n5. \u4e0d\u652f\u6301\u6240\u6709\u9762\u989d\u7684\u5f69\u94c3\u5145\u503c\u5361\u652f\u4ed8\u3002\n6. \u5145\u503c\u89c6\u7f51\u7edc\u72b6\u51b5\uff0c\u5c06\u57281-30\u5206\u949f\u5185\u5230\u8d26\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002\u82e5\u8d85\u8fc730\u5206\u949f\u4ecd\u672a\u5230\u8d26\uff0c\u8bf7\u62e8\u6253\u5ba2\u670d\u7535\u8bdd\u3002\n7. \u5145\u503c\u5ba2\u670d\u7535\u8bdd\uff1a55550100 ";
        telecomRules = "1\uff0e \u652f\u6301\u7535\u4fe1118888\u5145\u503c\u5361\uff0c\u5361\u53f719\u4f4d\uff0c\u5bc6\u780118\u4f4d\uff0c\u5361\u53f7\u7b2c\u56db\u4f4d\u4e3a1\u3002\n2\uff0e  50\u5143\u548c100\u5143\u9762\u503c\u7684\u7535\u4fe1\u5145\u503c\u5361\u3002\n3\uff0e \u5145\u503c\u5361\u5185\u7684\u91d1\u989d\u5c06\u4e00\u6b21\u5168\u989d\u6263\u9664\uff0c\u8bf7\u52a1\u5fc5\u9009\u62e9\u4e0e\u60a8\u5145\u503c\u5361\uff08\u975e\u5f69\u94c3\u5145\u503c\u5361\uff09\u9762\u989d\u76f8\u540c\u7684\u6d88\u8d39\u91d1\u989d\u3002\u5982\u679c\u60a8\u9009\u62e9\u7684\u6d88\u8d39\u91d1\u989d\u5c0f\u4e8e\u5145\u503c\u5361\u7684\u5b9e\u9645\u9762\u989d\uff0c\u6211\u4eec\u5c06\u65e0\u6cd5\u7ed9\u60a8\u9000\u8fd8\u5dee\u989d\u90e8\u5206\u3002\n4\uff0e \u8bf7\u4ed4\u7ec6\u8f93\u5165\u60a8\u6240\u6301\u5361\u7684\u5e8f\u5217\u53f7\u548c\u5bc6\u7801\uff0c\u82e5\u56e0\u8f93\u5165\u9519\u8bef\u5bfc\u81f4\u5145\u503c\u5361\u5931\u6548\uff0c\u6211\u4eec\u5c06\u65e0\u6cd5\u4e3a\u60a8\u63d0\u4f9b\u8865\u6551\u670d\u52a1\u3002\n5\uff0e \u4e0d\u652f\u6301\u6240\u6709\u9762\u989d\u7684\u5f69\u94c3\u5145\u503c\u5361\u652f\u4ed8\u3002\n6\uff0e \u5145\u503c\u89c6\u7f51\u7edc\u72b6\u51b5\uff0c\u5c06\u57281-30\u5206\u949f\u5185\u5230\u8d26\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002\u82e5\u8d85\u8fc730\u5206\u949f\u4ecd\u672a\u5230\u8d26\uff0c\u8bf7\u62e8\u6253\u5ba2\u670d\u7535\u8bdd\u3002\n7\uff0e \u5145\u503c\u5ba2\u670d\u7535\u8bdd\uff1a55550100 ";
        // A fresh vector replaces whatever was there; the order of the six addElement calls below
        // fixes their indexes, with 0 as the main menu and 5 as the other-ways record, which
        // buildItems(0), onEvent and getFieldValue rely on.
        ChargeCatalog.records = new Vector();

        // ==================== 主菜单 (category=2) ====================
        ChargeOption mobileOption = new ChargeOption();
        // Icon id selects how selectAmount treats a row: 10 follows the counts link, 20 opens info
        // or a query, and 30 opens the serial and password form. Here rows 0 to 3 link to
        // categories 8, 16, 32 and 64, and row 4 is the history query.
        mobileOption.category = CATEGORY_MAIN;
        mobileOption.names = new String[5];
        mobileOption.counts = new byte[5];
        mobileOption.iconIds = new byte[5];
        mobileOption.names[0] = "\u79fb\u52a8\u5145\u503c\u5361\u5145\u503c";
        mobileOption.counts[0] = CATEGORY_MOBILE_CARD;
        mobileOption.iconIds[0] = 10;
        mobileOption.names[1] = "\u8054\u901a\u5145\u503c\u5361\u5145\u503c";
        mobileOption.counts[1] = CATEGORY_UNICOM_CARD;
        mobileOption.iconIds[1] = 10;
        mobileOption.names[2] = "\u7535\u4fe1\u5145\u503c\u5361\u5145\u503c";
        mobileOption.counts[2] = CATEGORY_TELECOM_CARD;
        mobileOption.iconIds[2] = 10;
        mobileOption.names[3] = "其他方式充值";
        mobileOption.counts[3] = CATEGORY_OTHER;
        mobileOption.iconIds[3] = 10;
        mobileOption.names[4] = "充值明细查询";
        mobileOption.counts[4] = -1;
        mobileOption.iconIds[4] = 20;
        ChargeCatalog.records.addElement(mobileOption);

        // ==================== 充值卡类型 (category=4) ====================
        ChargeOption unicomOption = new ChargeOption();
        // Same three carrier rows as the main menu, linking to the same denomination records; no
        // counts value shown in this file points at category 4.
        unicomOption.category = CATEGORY_CARD_TYPES;
        unicomOption.names = new String[3];
        unicomOption.counts = new byte[3];
        unicomOption.iconIds = new byte[3];
        unicomOption.names[0] = "\u79fb\u52a8\u5145\u503c\u5361\u5145\u503c";
        unicomOption.counts[0] = CATEGORY_MOBILE_CARD;
        unicomOption.iconIds[0] = 10;
        unicomOption.names[1] = "\u8054\u901a\u5145\u503c\u5361\u5145\u503c";
        unicomOption.counts[1] = CATEGORY_UNICOM_CARD;
        unicomOption.iconIds[1] = 10;
        unicomOption.names[2] = "\u7535\u4fe1\u5145\u503c\u5361\u5145\u503c";
        unicomOption.counts[2] = CATEGORY_TELECOM_CARD;
        unicomOption.iconIds[2] = 10;
        ChargeCatalog.records.addElement(unicomOption);

        // ==================== 移动充值卡面值 (category=8) ====================
        ChargeOption mobileCardOption = new ChargeOption();
        mobileCardOption.category = CATEGORY_MOBILE_CARD;
        mobileCardOption.names = new String[8];
        mobileCardOption.counts = new byte[8];
        mobileCardOption.iconIds = new byte[8];
        // Only denomination records get a prices array; it runs parallel to names, so picking row
        // 3 here yields price 50 in both the summary and the packet.
        mobileCardOption.prices = new int[8];
        // Each row label comes from describeBonus with the face value that the same row stores in
        // prices.
        mobileCardOption.names[0] = ChargeCatalog.describeBonus(10);
        mobileCardOption.counts[0] = -1;
        mobileCardOption.iconIds[0] = 30;
        mobileCardOption.prices[0] = 10;
        mobileCardOption.names[1] = ChargeCatalog.describeBonus(20);
        mobileCardOption.counts[1] = -1;
        mobileCardOption.iconIds[1] = 30;
        mobileCardOption.prices[1] = 20;
        mobileCardOption.names[2] = ChargeCatalog.describeBonus(30);
        mobileCardOption.counts[2] = -1;
        mobileCardOption.iconIds[2] = 30;
        mobileCardOption.prices[2] = 30;
        mobileCardOption.names[3] = ChargeCatalog.describeBonus(50);
        mobileCardOption.counts[3] = -1;
        mobileCardOption.iconIds[3] = 30;
        mobileCardOption.prices[3] = 50;
        mobileCardOption.names[4] = ChargeCatalog.describeBonus(100);
        mobileCardOption.counts[4] = -1;
        mobileCardOption.iconIds[4] = 30;
        mobileCardOption.prices[4] = 100;
        mobileCardOption.names[5] = ChargeCatalog.describeBonus(300);
        mobileCardOption.counts[5] = -1;
        mobileCardOption.iconIds[5] = 30;
        mobileCardOption.prices[5] = 300;
        mobileCardOption.names[6] = ChargeCatalog.describeBonus(500);
        mobileCardOption.counts[6] = -1;
        mobileCardOption.iconIds[6] = 30;
        mobileCardOption.prices[6] = 500;
        // The last row uses icon 20, so selectAmount shows mobileRules instead of the input form;
        // its prices entry stays 0 and is never used as a price.
        mobileCardOption.names[7] = "充值说明\n";
        mobileCardOption.counts[7] = -1;
        mobileCardOption.iconIds[7] = 20;
        ChargeCatalog.records.addElement(mobileCardOption);

        // ==================== 联通充值卡面值 (category=16) ====================
        ChargeOption unicomCardOption = new ChargeOption();
        unicomCardOption.category = CATEGORY_UNICOM_CARD;
        unicomCardOption.names = new String[7];
        unicomCardOption.counts = new byte[7];
        unicomCardOption.iconIds = new byte[7];
        unicomCardOption.prices = new int[7];
        // This list starts at 20 and has seven rows, so its rules row is at index 6 rather than 7.
        unicomCardOption.names[0] = ChargeCatalog.describeBonus(20);
        unicomCardOption.counts[0] = -1;
        unicomCardOption.iconIds[0] = 30;
        unicomCardOption.prices[0] = 20;
        unicomCardOption.names[1] = ChargeCatalog.describeBonus(30);
        unicomCardOption.counts[1] = -1;
        unicomCardOption.iconIds[1] = 30;
        unicomCardOption.prices[1] = 30;
        unicomCardOption.names[2] = ChargeCatalog.describeBonus(50);
        unicomCardOption.counts[2] = -1;
        unicomCardOption.iconIds[2] = 30;
        unicomCardOption.prices[2] = 50;
        unicomCardOption.names[3] = ChargeCatalog.describeBonus(100);
        unicomCardOption.counts[3] = -1;
        unicomCardOption.iconIds[3] = 30;
        unicomCardOption.prices[3] = 100;
        unicomCardOption.names[4] = ChargeCatalog.describeBonus(300);
        unicomCardOption.counts[4] = -1;
        unicomCardOption.iconIds[4] = 30;
        unicomCardOption.prices[4] = 300;
        unicomCardOption.names[5] = ChargeCatalog.describeBonus(500);
        unicomCardOption.counts[5] = -1;
        unicomCardOption.iconIds[5] = 30;
        unicomCardOption.prices[5] = 500;
        unicomCardOption.names[6] = "充值说明\n";
        unicomCardOption.counts[6] = -1;
        unicomCardOption.iconIds[6] = 20;
        ChargeCatalog.records.addElement(unicomCardOption);

        // ==================== 电信充值卡面值 (category=32) ====================
        ChargeOption telecomCardOption = new ChargeOption();
        // Only two denominations, 50 and 100, plus the rules row at index 2.
        telecomCardOption.category = CATEGORY_TELECOM_CARD;
        telecomCardOption.names = new String[3];
        telecomCardOption.counts = new byte[3];
        telecomCardOption.iconIds = new byte[3];
        telecomCardOption.prices = new int[3];
        telecomCardOption.names[0] = ChargeCatalog.describeBonus(50);
        telecomCardOption.counts[0] = -1;
        telecomCardOption.iconIds[0] = 30;
        telecomCardOption.prices[0] = 50;
        telecomCardOption.names[1] = ChargeCatalog.describeBonus(100);
        telecomCardOption.counts[1] = -1;
        telecomCardOption.iconIds[1] = 30;
        telecomCardOption.prices[1] = 100;
        telecomCardOption.names[2] = "充值说明\n";
        telecomCardOption.counts[2] = -1;
        telecomCardOption.iconIds[2] = 20;
        ChargeCatalog.records.addElement(telecomCardOption);

        // ==================== 其他方式充值 (category=64) ====================
        ChargeOption otherOption = new ChargeOption();
        // Added with only a category and no names, so buildItems returns null for it; selectAmount
        // answers that with a 17420 request and the splash state.
        otherOption.category = CATEGORY_OTHER;
        ChargeCatalog.records.addElement(otherOption);

        // Listener ids match the three cases in onEvent and the three removeListener calls in
        // onExit.
        EventBus.addListener((short) 32000, this);
        EventBus.addListener((short) 32100, this);
        EventBus.addListener((short) 32200, this);

        titleBar = new DialogWindow(DialogWindow.FRAME_7, "元宝充值");
        // The list opens on the main menu rows; this is passed as its handler alongside the
        // catalog-driven items.
        itemList = new PagedList(
                GraphicUtil.marginX,
                GraphicUtil.marginY,
                GraphicUtil.contentWidth - 50, 200,
                200,
                GraphicUtil.fontHeight,
                buildItems(0),
                this
        );
        itemList.highlightSelected = true;
        itemList.pagerVisible = true;
        // The game is paused for as long as the screen is open; onExit resumes it.
        GameState.instance.pause();

        infoPanel = new InfoPanel();
        infoPanel.x = GraphicUtil.marginX;
        infoPanel.y = GraphicUtil.marginY;
        infoPanel.width = (short) GraphicUtil.contentWidth;
        // The panel takes the full content width and the content height minus 80.
        infoPanel.height = (short) (GraphicUtil.contentHeight - 80);
    }

    /**
     * Returns one MenuItem per name of the record at categoryIndex, in the same order, so list
     * positions index names, counts, iconIds and prices directly. It returns null for a missing
     * record or one without names, and callers hand that null straight to setItems.
     */
    private static MenuItem[] buildItems(int categoryIndex) {
        ChargeOption option = ChargeCatalog.getRecord(categoryIndex);
        if (option == null || option.names == null) {
            return null;
        }

        MenuItem[] items = new MenuItem[option.names.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem();
            items[i].label = option.names[i];
        }
        return items;
    }

    /**
     * Per-frame driver. Key 9 or 4 selects, and key 10 goes back or closes depending on state.
     * KeyState.clearAll runs after every branch.
     */
    public final void onUpdate() {
        switch (stateId) {
            // Set after a successful submit or after going back past the top record; the screen
            // hides on the frame after it is set.
            case STATE_CLOSING:
                hide();
                break;

            case STATE_BROWSING:
                // Selection runs before itemList.handleInput, so it acts on the row highlighted at
                // the start of the frame.
                if (checkInput(9, true) || checkInput(4, true)) {
                    selectAmount();
                }

                if (checkInput(10, true)) {
                    // Going back looks for the record whose category equals the current record's
                    // quality, which selectAmount set on the way in. From the Unicom list (index
                    // 3, quality 2) the loop stops at index 0 and shows the main menu rows again.
                    ChargeOption option = ChargeCatalog.getRecord(selectedIndex);
                    int i = 0;
                    while (true) {
                        // 找不到上一级菜单时关闭界面
                        if (i >= ChargeCatalog.records.size()) {
                            // No parent found, for example from a record that has no matching
                            // quality, so the back key closes the whole screen.
                            stateId = STATE_CLOSING;
                            break;
                        }
                        ChargeOption record = (ChargeOption) ChargeCatalog.records.elementAt(i);
                        if (record == null || record.category != option.quality) {
                            i++;
                            continue;
                        }

                        selectedIndex = (byte) i;
                        itemList.setItems(buildItems(selectedIndex));
                        // This checks the record being left, not the parent, so only leaving the
                        // other-ways record clears the chosen row and makes getFieldValue return
                        // null.
                        if (option.category == CATEGORY_OTHER) {
                            selectedFieldIndex = -1;
                        }
                        break;
                    }
                }

                itemList.handleInput();
                break;

            case STATE_CONFIRMING:
                // Key 9 reopens the confirm, re-enter and back menu, and key 10 leaves without
                // sending anything.
                if (checkInput(9, true)) {
                    showOptionsDialog();
                }

                if (checkInput(10, true)) {
                    hide();
                }
                break;

            case STATE_DETAIL:
                // selectedIndex and the list are untouched, so browsing resumes on the same
                // record.
                if (checkInput(10, true) || checkInput(9, true)) {
                    stateId = STATE_BROWSING;
                }
                infoPanel.update();
                break;

            case STATE_SPLASH:
                // Back from the wait screen always lands on record 0, whatever record was shown
                // before the request.
                if (checkInput(10, true)) {
                    stateId = STATE_BROWSING;
                    selectedIndex = 0;
                    itemList.setItems(buildItems(0));
                }
                break;
        }

        KeyState.clearAll();
    }

    private void showOptionsDialog() {
        // Keys and labels pair by index, and Menu2 hands the chosen key to onKey: 1950 submits,
        // 1960 reopens the form and 1970 returns to browsing.
        int[] keys = new int[]{1950, 1960, 1970};
        String[] labels = new String[]{"\u786e\u3000\u3000\u5b9a", "\u91cd\u65b0\u8f93\u5165", "\u8fd4\u3000\u3000\u56de"};
        Menu2 menu = new Menu2(keys, labels, this);
        UiManager.pushWindow(menu);
    }

    public final void paintScreen(Graphics graphics) {
        // The title frame is drawn in every state, including closing, which draws nothing else.
        titleBar.paint(graphics);

        switch (stateId) {
            case STATE_SPLASH:
                graphics.setColor(0xFF0000);
                // Shifting right by one halves the screen size, placing the loading text at the
                // screen centre.
                graphics.drawString(
                        loadingText,
                        MainGameCanvas.screenWidth >> 1,
                        MainGameCanvas.screenHeight >> 1,
                        ANCHOR_CENTER
                );
                break;

            case STATE_BROWSING:
                graphics.setColor(0xFC9802);
                itemList.paint(graphics);
                break;

            case STATE_CONFIRMING:
            case STATE_DETAIL:
                infoPanel.paint(graphics);
                break;
        }
    }

    /**
     * Undoes onEnter in reverse: the game resumes, the shared catalog vector is emptied for all
     * holders, and the three event listeners are removed.
     */
    public final void onExit() {
        GameState.instance.resume();
        ChargeCatalog.records.removeAllElements();

        EventBus.removeListener((short) 32000, this);
        EventBus.removeListener((short) 32100, this);
        EventBus.removeListener((short) 32200, this);
    }

    public final void onKey(int keyCode) {
        ChargeOption option;
        String serial;
        int price;

        switch (keyCode) {
            case 1950:
                // The submit needs the current record and both form fields to be non-null; if any
                // is missing it shows an error popup and sends nothing.
                if ((option = ChargeCatalog.getRecord(selectedIndex)) == null ||
                        inputForm == null || inputForm.getFieldText(0) == null ||
                        inputForm == null || inputForm.getFieldText(1) == null) {
                    UiManager.openSimplePopup("\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u60a8\u91cd\u65b0\u8f93\u5165\u3002");
                    return;
                }

                if (itemList == null) {
                    UiManager.openSimplePopup("\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u60a8\u91cd\u65b0\u8f93\u5165\u3002");
                }

                {
                    // The price comes from the highlighted row, so the list must still show the
                    // denomination record the form was opened from.
                    int selected = itemList.getSelectedIndex();
                    boolean result = true;

                    // The payment type is the description of the chosen other-ways row; with no
                    // row chosen, selectedFieldIndex is -1 and the literal fallback is used.
                    String type = getFieldValue((byte) 0);
                    if (type == null) {
                        type = "yeepay";
                    }

                    String channel = null;
                    // Channel follows the carrier record; for any other category it stays null.
                    switch (option.category) {
                        case CATEGORY_MOBILE_CARD:
                            channel = "SZX";
                            break;
                        case CATEGORY_UNICOM_CARD:
                            channel = "UNICOM";
                            break;
                        case CATEGORY_TELECOM_CARD:
                            channel = "TELECOM";
                            break;
                    }

                    price = option.prices[selected];
                    serial = inputForm.getFieldText(0);
                    String password = inputForm.getFieldText(1);

                    // Serial is checked before password, so at most one popup appears and result
                    // turns false.
                    if (serial == null || serial.equals("")) {
                        UiManager.openSimplePopup("\u5361\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
                        result = false;
                    } else if (password == null || password.equals("")) {
                        UiManager.openSimplePopup("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
                        result = false;
                    }

                    if (result) {
                        // Packet 17300 carries type, channel, serial, password and the int price
                        // in that order.
                        PacketWriter packet = PacketWriter.obtain((short) 17300);
                        packet.writeUTF(type);
                        packet.writeUTF(channel);
                        packet.writeUTF(serial);
                        packet.writeUTF(password);
                        packet.writeInt(price);
                        NetworkClient.queuePacket(packet);
                    }

                    // Only a sent packet closes the screen; otherwise the state stays confirming
                    // so the menu can be opened again.
                    if (result) {
                        stateId = STATE_CLOSING;
                    }
                    return;
                }

            case 1960:
                showInputForm();
                return;

            case 1970:
                stateId = STATE_BROWSING;
                return;

            // Codes 11000 and 29000 act as a select in browsing and reopen the options menu in
            // confirming; other states ignore them.
            case 11000:
            case 29000:
                switch (stateId) {
                    case STATE_BROWSING:
                        selectAmount();
                        return;
                    case STATE_CONFIRMING:
                        showOptionsDialog();
                        return;
                }
                return;
        }
    }

    private void selectAmount() {
        ChargeOption option;
        // A missing record or a highlight beyond the names array shows an error popup and hides
        // the screen instead of indexing out of range.
        if ((option = ChargeCatalog.getRecord(selectedIndex)) == null ||
                itemList.getSelectedIndex() >= option.names.length) {
            UiManager.openSimplePopup("\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00");
            hide();
            return;
        }

        int selected = itemList.getSelectedIndex();
        int i = 0;

        while (i < ChargeCatalog.records.size()) {
            ChargeOption record = (ChargeOption) ChargeCatalog.records.elementAt(i);

            // The branch depends on the highlighted row's icon id. Icons 20 and 30 return on the
            // first pass, so only the default branch walks the loop over records.
            switch (option.iconIds[selected]) {
                case 20:
                    // 充值说明（信息面板）或充值明细查询
                    stateId = STATE_DETAIL;
                    switch (option.category) {
                        case CATEGORY_MAIN:
                            if (itemList.getSelectedIndex() == 4) {
                                PacketWriter packet = PacketWriter.obtain((short) 17460);
                                NetworkClient.queuePacket(packet);
                                stateId = STATE_SPLASH;
                            }
                            break;
                        case CATEGORY_MOBILE_CARD:
                            infoPanel.setText(mobileRules);
                            break;
                        case CATEGORY_UNICOM_CARD:
                            infoPanel.setText(unicomRules);
                            break;
                        case CATEGORY_TELECOM_CARD:
                            infoPanel.setText(telecomRules);
                            break;
                    }
                    return;

                case 30:
                    // 面值选项（输入序列号和密码）
                    showInputForm();
                    return;

                // Scans for the record whose category equals the row's counts value. Main row 2
                // has counts 32, which stops at index 4, stores quality 2 there for the back key,
                // and shows the Telecom rows. A -1 link matches nothing, so the loop ends with no
                // change.
                default: {
                    byte action = option.counts[selected];
                    switch (option.category) {
                        case CATEGORY_OTHER:
                            selectedFieldIndex = selected;
                            break;
                    }

                    if (action != record.category) {
                        i++;
                        continue;
                    }

                    record.quality = option.category;
                    selectedIndex = (byte) i;
                    itemList.setItems(buildItems(selectedIndex));

                    // Entering the other-ways record while it has no names leaves the list empty,
                    // so its data is requested and the screen waits in splash.
                    if (record.category == CATEGORY_OTHER && itemList.getItems() == null) {
                        PacketWriter packet = PacketWriter.obtain((short) 17420);
                        NetworkClient.queuePacket(packet);
                        stateId = STATE_SPLASH;
                    }
                    return;
                }
            }
        }
    }

    private void showInputForm() {
        // Created once with a confirm and a back command and two empty text fields, serial first
        // and password second; getFieldText(0) and (1) rely on that order.
        if (inputForm == null) {
            inputForm = new InputForm("");
            inputForm.addConfirmCommand();
            inputForm.addBackCommand();
            inputForm.addTextField("\u5e8f\u5217\u53f7\uff1a", "", 50, 0);
            inputForm.addTextField("\u5bc6\u7801\uff1a", "", 50, 65536);
        }

        // The listener is set on every call, and showDisplayable swaps the form in until
        // commandAction calls showCoreScreen.
        inputForm.setCommandListener(this);
        showDisplayable(inputForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        ChargeOption option;
        ChargeScreen self = this;

        // Only the confirm command builds the summary; back or any other command returns to the
        // game canvas with the state unchanged.
        if (!inputForm.isBack(command) && inputForm.isConfirm(command)) {
            if ((option = ChargeCatalog.getRecord(self.selectedIndex)) == null) {
                UiManager.openSimplePopup("\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u60a8\u91cd\u65b0\u8f93\u5165\u3002");
            } else {
                StringBuffer buffer = new StringBuffer();
                buffer.append("\u8BF7\u60A8\u786E\u8BA4\u60A8\u9009\u62E9\u7684\u662F\uFF1A\n");

                // When an other-ways row was chosen, its name leads the summary, followed by the
                // dashes.
                String fieldValue = self.getFieldValue((byte) 1);
                if (fieldValue != null) {
                    buffer.append(fieldValue + "---");
                }

                switch (option.category) {
                    case CATEGORY_MOBILE_CARD:
                        buffer.append("\u79FB\u52A8\u5145\u503C\u5361\n");
                        break;
                    case CATEGORY_UNICOM_CARD:
                        buffer.append("\u8054\u901A\u5145\u503C\u5361\n");
                        break;
                    case CATEGORY_TELECOM_CARD:
                        buffer.append("\u7535\u4FE1\u5145\u503C\u5361\n");
                        break;
                }

                // Uses the same highlighted row as the 1950 submit in onKey, so the price shown
                // here matches the price that is sent.
                int selected = self.itemList.getSelectedIndex();
                buffer.append("\u9762\u503C\uff1a");
                buffer.append(String.valueOf(option.prices[selected]));
                buffer.append("\u5143\n");

                buffer.append("\u5E8F\u5217\u53F7\uff1a");
                buffer.append(self.inputForm.getFieldText(0) + "\n");

                buffer.append("\u5BC6\u7801\uff1a");
                buffer.append(self.inputForm.getFieldText(1) + "\n");

                self.infoPanel.setText(buffer.toString());
                // Confirming makes paintScreen draw this summary, and onUpdate then waits for key
                // 9 or 10.
                self.stateId = STATE_CONFIRMING;
            }
        }

        showCoreScreen();
    }

    /**
     * Reads row selectedFieldIndex of the last catalog record, which is the other-ways record
     * given onEnter's order. Mode 0 returns the description used as payment type, and any other
     * mode returns the name shown in the summary. It returns null when no row is chosen, the
     * record is null or descriptions is too short.
     */
    private String getFieldValue(byte mode) {
        if (ChargeCatalog.records == null || selectedFieldIndex < 0) {
            return null;
        }

        ChargeOption option = (ChargeOption) ChargeCatalog.records.elementAt(ChargeCatalog.records.size() - 1);
        if (option == null) {
            return null;
        }

        if (option.descriptions == null || option.descriptions.length <= selectedFieldIndex) {
            return null;
        }

        if (mode == 0) {
            return option.descriptions[selectedFieldIndex];
        }
        return option.names[selectedFieldIndex];
    }

    public final void onMessage(Packet message) {
    }

    public final void onEvent(int eventId, Object param) {
        switch (eventId) {
            // Shows the other-ways record at index 5 in browsing, matching its position set in
            // onEnter.
            case 32000:
                selectedIndex = 5;
                itemList.setItems(buildItems(5));
                stateId = STATE_BROWSING;
                break;
            case 32100:
                stateId = STATE_CONFIRMING;
                break;
            case 32200:
                stateId = STATE_DETAIL;
                // The panel shows ChargeCatalog.message as it stands when the event arrives.
                infoPanel.setText(ChargeCatalog.message);
                break;
        }
    }

    // ==================== 触摸输入处理 ====================

    @Override
    public final boolean handleTouch(int x, int y) {
        // The base class gets the touch first, then the info panel in the detail state, then the
        // list.
        if (super.handleTouch(x, y)) {
            return true;
        }

        switch (stateId) {
            case STATE_DETAIL:
                if (infoPanel.handleTouch(x, y)) {
                    return true;
                }
                break;
        }

        if (itemList.handlePointerPressed(x, y)) {
            return true;
        }

        // The touch is reported as handled even when nothing used it, so it never passes beyond
        // this screen.
        return true;
    }
}
