/*
 * Builds and draws an item tooltip panel. setItem sizes and centers the panel from the view size
 * and item type, builds either equipment text or plain description text, and hands it to an
 * InfoPanel whose paging handleClick advances. The text uses inline markup: /Y0xRRGGBB...y/ color
 * spans and numeric /Z...z/ tokens. For equipment with a set id but no loaded set detail, building
 * the text also queues a request packet (1360) whose layout depends on the mode given to setItem.
 * The static describe methods build shorter markup strings from an Item without touching panel
 * state. setItem must run before paint so that the geometry and text exist.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemInfoPanel {
    /**
     * Panel rectangle, recomputed by setItem from the MainGameCanvas view size and read by paint
     * and handleClick.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public Item item;

    /**
     * Drawn right-aligned in the header for equipment. setItem rebuilds it as "(" plus a slot or
     * weapon name plus ") ", so an unmatched code gives "() ".
     */
    private String itemDesc = "";

    /**
     * Drawing cursor moved by paint while it lays out the header. paint resets it to panelX/panelY
     * when it finishes.
     */
    private int textX;
    private int textY;

    /**
     * Looked up from GameItemManager.itemSets by item.code, and only for equipment with a code
     * above 0. When it is null, buildInfoText skips the star, quality, gem and extra-line section.
     */
    private EquipDetail equipSet;

    /**
     * Table of attribute id to Integer value from GameItemManager.itemAttributes, keyed by
     * makeKey(type, id, code). It is null when there is no entry or when the item is not
     * equipment.
     */
    private Hashtable extraAttrs;

    private Image[] images;

    private InfoPanel infoPanel;

    /**
     * Each constructor call overwrites it, so it refers to the most recently created panel.
     */
    public static ItemInfoPanel instance;
    
    /**
     * Request mode for set-detail packets. While it is negative (the initial -1), buildInfoText
     * queues no request. The single-argument constructor passes 3.
     */
    private byte mode = -1;
    
    /**
     * Indexed [row][profession] for professions 0 to 3. buildInfoText shows the entries of both
     * rows joined by an enumeration comma.
     */
    private static String[][] professionNames = {{"蛮巫", "巫法", "灵巫", "巫医"}, {"妖煞", "妖法", "妖噬", "妖祝"}};

    public ItemInfoPanel() {
        instance = this;
        this.infoPanel = new InfoPanel();
        this.images = new Image[2];

        // Frames 2 and 3 of the shared sheet. The width of images[0] is read while the star-rating
        // text is built.
        SpriteSheet sheet = GameResources.sprites[GameResources.SHEET_INDEX];
        this.images[0] = sheet.getFrame(2);
        this.images[1] = sheet.getFrame(3);
    }

    public ItemInfoPanel(Item itemRef) {
        this();
        this.setItem(itemRef, (byte) 3);
    }

    /**
     * A null item is stored and the method returns at once, leaving the previous geometry, text
     * and label in place. paint then still draws the frame and the old text but skips the icon and
     * name.
     */
    public final void setItem(Item item, byte mode) {
        this.item = item;
        this.mode = mode;
        if (item == null) {
            return;
        }

        // Panel size depends on item.type. For a type other than 0, 1 or 2, neither switch
        // assigns, so the width and height from the previous item are kept.
        if (GameConfig.platform == 10) {
            switch (item.type) {
                case 0:
                    this.panelWidth = MainGameCanvas.viewWidth - 250;
                    this.panelHeight = MainGameCanvas.viewHeight - 150;
                    break;
                case 1:
                    this.panelWidth = MainGameCanvas.viewWidth - 250;
                    this.panelHeight = MainGameCanvas.viewHeight - 100;
                    break;
                case 2:

                    this.panelWidth = MainGameCanvas.viewWidth - 250;
                    this.panelHeight = MainGameCanvas.viewHeight - 100;
                    break;
            }
        } else {
            switch (item.type) {
                case 0:
                    this.panelWidth = MainGameCanvas.viewWidth - 50;
                    this.panelHeight = MainGameCanvas.viewHeight >> 1;
                    break;
                case 1:
                    this.panelWidth = MainGameCanvas.viewWidth - 50;
                    this.panelHeight = MainGameCanvas.viewHeight - 100;
                    break;
                case 2:
                    this.panelWidth = MainGameCanvas.viewWidth - 50;
                    this.panelHeight = MainGameCanvas.viewHeight - 100;
                    break;
            }
        }

        // Subtraction binds tighter than the shift, so this centers the panel horizontally. With
        // viewWidth 240 on a platform other than 10, a type 1 item gets panelWidth 190 and panelX
        // (240-190)>>1 = 25. The top sits a quarter of the way down, raised by an eighth of the
        // panel height: viewHeight 320 and panelHeight 220 give 80 - 27 = 53.
        this.panelX = MainGameCanvas.viewWidth - this.panelWidth >> 1;
        this.panelY = (MainGameCanvas.viewHeight >> 2) - (this.panelHeight >> 3);
        this.textY = this.panelY;
        this.textX = this.panelX;

        // buildInfoText reads equipSet and extraAttrs, so both must be assigned before it is
        // called.
        if (this.item.isEquipment()) {
            int detailId = this.item.code;
            if (detailId > 0) {
                this.equipSet = (EquipDetail) GameItemManager.itemSets.get(new Integer(detailId));
            } else {
                this.equipSet = null;
            }

            this.extraAttrs = (Hashtable) GameItemManager.itemAttributes.get(GameItemManager.makeKey(this.item.type, this.item.id, this.item.code));
            this.infoPanel.setText(this.buildInfoText());
        } else {
            // Clears the equipment lookups so that values from a previously shown equipment item
            // are not carried over.
            this.equipSet = null;
            this.extraAttrs = null;
            
            StringBuffer desc = new StringBuffer();
            if (item.bound) {
                desc.append("/Y0xff0000绑定物品y/\n");
            }
            desc.append("/Y0xffff00");
            desc.append(item.description + " ");
            desc.append("y/");
            desc.append("\n");
            // usageType 7 replaces the price line with the red quest-item text. Otherwise tradable
            // items show the price and the rest show the not-for-sale text.
            if (item.usageType == 7) {
                desc.append("/Y0xff0000");
                desc.append("任务物品");
                desc.append("y/");
            } else if (item.tradable) {
                // This is string concatenation. FONT_H + 10 is added numerically and then 10 is
                // appended as text, so a FONT_H of 3 would give "/Z1310z/" followed by the value.
                desc.append("/Z" + (GameResources.FONT_H + 10) + 10 + "z/" + item.value);
            } else {
                desc.append("/Y0x00ffff");
                desc.append("不可出售");
                desc.append("y/");
            }
            
            this.infoPanel.setText(desc.toString());
        }

        // The text area is inset by one CJK character width on each side. It starts two font
        // heights below the panel top and is three font heights shorter than the panel.
        this.infoPanel.x = (short) (this.panelX + GraphicUtil.cjkCharWidth);
        this.infoPanel.y = (short) (this.panelY + (GraphicUtil.fontHeight << 1));
        this.infoPanel.width = (short) (this.panelWidth - (GraphicUtil.cjkCharWidth << 1));
        this.infoPanel.height = (short) (this.panelHeight - (GraphicUtil.fontHeight * 3));
        
        this.itemDesc = "(";
        String figure = "";
        if (item.isEquipment()) {
            figure = "";
            // Type 2 takes its slot name from equipType 0 to 15, and type 1 takes its weapon name
            // from attr 0 to 7. Any other value leaves figure empty.
            if(item.type == 2){
            	// equipment slot name
            	switch(item.equipType){
            	case 0:
            		figure = "盾牌";
            		break;
            	case 1:
            		figure = "头盔";
            		break;
            	case 2:
            		figure = "胸甲";
            		break;
            	case 3:
            		figure = "肩部";
            		break;
            	case 4:
            		figure = "裤子";
            		break;
            	case 5:
            		figure = "鞋子";
            		break;
            	case 6:
            		figure = "手腕";
            		break;
            	case 7:
            		figure = "披风";
            		break;
            	case 8:
            		figure = "项链";
            		break;
            	case 9:
            		figure = "戒指";
            		break;
            	case 10:
            		figure = "法宝";
            		break;
            	case 11:
            		figure = "头饰";
            		break;
            	case 12:
            		figure = "颈部";
            		break;
            	case 13:
            		figure = "脚掌";
            		break;
            	case 14:
            		figure = "鞍具";
            		break;
            	case 15:
            		figure = "挂饰";
            		break;
            	}
            }else if(item.type == 1){
            	// weapon type name
            	switch(item.attr){
            	case 0:
            		figure = "长柄刀";
            		break;
            	case 1:
            		figure = "爪刃";
            		break;
            	case 2:
            		figure = "法球";
            		break;
            	case 3:
            		figure = "法环";
            		break;
            	case 4:
            		figure = "戟";
            		break;
            	case 5:
            		figure = "钩";
            		break;
            	case 6:
            		figure = "剑";
            		break;
            	case 7:
            		figure = "扇";
            		break;
            	}
            }
        }
        this.itemDesc = this.itemDesc + figure + ") ";

    }

    /**
     * Writes a header with the title, level and colorCount, separated by the same /Z token used
     * for durability. It then writes the first colorCount entries of colorLines, each indented by
     * a full-width space, then a header line and every levelLines entry. colorLines must hold at
     * least colorCount entries, or indexing throws ArrayIndexOutOfBoundsException.
     */
    private static String buildSuitText(ResponseDetail setInfo) {
        StringBuffer buf = new StringBuffer();
        buf.append("套装：");
        buf.append(setInfo.title);
        buf.append("（");
        buf.append(setInfo.level);
        // SEPARATOR_SHEET + 10 is added numerically and 15 is appended as text, as in the price
        // token.
        buf.append("/Z" + (GameResources.SEPARATOR_SHEET + 10) + 15 + "z/");
        buf.append(setInfo.colorCount);
        buf.append("）");
        buf.append("\n");
        byte colorCount = setInfo.colorCount;
        for (int x = 0; x < colorCount; x++) {
            buf.append("　");
            buf.append(setInfo.colorLines[x]);
            buf.append("\n");
        }
        int lineCount = setInfo.levelLines.length;
        buf.append("效果：\n");
        for (int x = 0; x < lineCount; x++) {
            buf.append(setInfo.levelLines[x]);
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Builds the equipment text in a fixed order: durability and binding; profession, level and
     * damage ranges; attributes or the random-attribute notice, plus armor; star, quality and gems
     * when equipSet exists; set info; description; price. It has two side effects: it may queue a
     * network request for set detail, and it clears item.detail after use.
     */
    private String buildInfoText() {
        StringBuffer buf = new StringBuffer();
        
        buf.append("耐久度:");
        // A max durability of zero or less prints the no-durability text instead of current/max.
        if (this.item.maxDurability <= 0) {
            buf.append("无       ");
        } else {
            buf.append(this.item.durability);
            buf.append("/Z" + (GameResources.SEPARATOR_SHEET + 10) + 15 + "z/");

            buf.append(this.item.maxDurability);
            buf.append("       ");
        }
        String binding = "";

        // bound takes precedence. Otherwise subType 2 or 1 picks one of the two other red binding
        // labels, and any other subType adds nothing.
        if (this.item.bound) {
            binding = "/Y0xff0000绑定y/";
        } else if (this.item.subType == 2) {
            binding = "/Y0xff0000装绑y/";
        } else if (this.item.subType == 1) {
            binding = "/Y0xff0000拾绑y/";
        }
        buf.append(binding);

        // This cyan span stays open across the profession, level and damage lines and is closed
        // after them.
        buf.append("/Y0x00ffff");
        buf.append("\n");
        
        // Professions 0 to 3 index both name rows and 4 prints the all-professions text. Any other
        // value, negatives included, prints the configuration-error text instead of indexing the
        // array.
        if (this.item.profession >= 0 && this.item.profession <= 3) {
        	buf.append("职业:" + professionNames[0][this.item.profession] + "、" + professionNames[1][this.item.profession]);
        }else if(this.item.profession == 4){
        	buf.append("职业:全");
        }else{
            buf.append("职业：配置有误");
        }

        buf.append("   ");
        buf.append("等级:" + this.item.requiredLevel);
        if (this.item.maxDamage > 0) {
            buf.append("\n");
            buf.append("武器伤害:  " + this.item.minDamage + " ~ " + this.item.maxDamage);
        }
        if (this.item.maxMagic > 0) {
            buf.append("\n");
            buf.append("法术伤害:  " + this.item.minMagic + " ~ " + this.item.maxMagic);
        }
        buf.append("y/");
        // When randomAttrs is set, neither the fixed attributes nor the armor line are shown.
        if (this.item.randomAttrs) {
            buf.append("\n/Y0x00ff30随机属性y/");
        } else {
            if (this.extraAttrs != null) {
                buf.append("/Y0x00ff30");
                short id;
                Integer attr;
                int count = 0;
                // Walks slotIds in array order and skips values that are missing or zero. It lays
                // them out two per line: each even-numbered entry starts a new line and each odd
                // one follows after spaces. Three nonzero values A, B and C give "\nA:1
                // B:2\nC:3".
                for (int x = 0; x < GameItemManager.slotIds.length; x++) {
                    id = GameItemManager.slotIds[x];
                    attr = (Integer) this.extraAttrs.get(new Integer(id));
                    if (attr == null || attr.intValue() == 0) {
                        continue;
                    }
                    if (count % 2 == 0) {
                        buf.append("\n");
                    } else {
                        buf.append("      ");
                    }
                    buf.append(AttributeNames.attributeName(id) + ":" + attr);
                    count++;
                }
                buf.append("y/");
            }
            if(this.item.armor > 0){
            	buf.append("\n护甲:");
            	buf.append(this.item.armor);
            }
        }
        if (this.equipSet != null) {
            buf.append("\n");
            // If starRated is false, the cannot-rate text is shown. A positive starLevel writes
            // eight /Z tokens, the first starLevel of them using frame 12 and the rest frame 13,
            // so starLevel 3 gives three of one and five of the other. A starLevel of zero or less
            // shows the not-yet-rated text.
            if (!this.item.starRated) {
                buf.append("/Y0x00ff00");
                buf.append("无法星级鉴定");
                buf.append("y/");
            } else if (this.equipSet.starLevel > 0) {
                buf.append("星级鉴定:");
                for (int x = 0; x < 8; x++) {
                    if (x < this.equipSet.starLevel) {
                        buf.append("/Z" + (GameResources.SHEET_INDEX + 10) + 12 + "z/");
                    } else {
                        buf.append("/Z" + (GameResources.SHEET_INDEX + 10) + 13 + "z/");

                    }
                    textX += images[0].getWidth() + 2;
                }
            } else {
                buf.append("/Y0x00ff00");
                buf.append("尚未进行星级鉴定");
                buf.append("y/");
            }

            // Quality follows the same three cases: not rateable, rated with extraList lines, or
            // not yet rated.
            if (!this.item.qualityRated) {
                buf.append("\n");
                buf.append("/Y0x00ff00");
                buf.append("无法资质鉴定");
                buf.append("y/");
            } else if (this.equipSet.extraList != null) {
                buf.append("/Y0x00ff00");
                appendLines(buf, this.equipSet.extraList);
                buf.append("y/");
            } else {
                buf.append("\n");
                buf.append("/Y0x00ff00");
                buf.append("尚未进行资质鉴定");
                buf.append("y/");
            }

            // Gems are appended whenever equipSet exists, whatever the rating flags are.
            appendGems(buf, this.equipSet);

            if (this.equipSet.unusedList != null) {
                appendLines(buf, this.equipSet.unusedList);
            }
            
        }
        buf.append("\n");
        // A positive setId needs set detail. If none is stored yet, a request is queued and a
        // loading line is shown; otherwise the detail is rendered.
        if (this.item.setId > 0) {
            if (this.item.detail == null) {
                
                // request the suit info from the server
                PacketWriter output = PacketWriter.obtain((short) 1360);
                // Packet 1360 starts with the mode byte. Modes 1 and 2 add itemCode as a short,
                // mode 3 adds the type byte and the id int, and mode 4 adds GameState's objectId
                // int and then itemCode. Other non-negative modes send the mode byte alone. A
                // negative mode sends nothing but still shows the loading line.
                if (this.mode >= 0) {
                	output.writeByte(this.mode);
                	switch (this.mode){
                		case 1:
                			output.writeShort(this.item.itemCode);
                			break;
                		case 2:
                			output.writeShort(this.item.itemCode);
                			break;
                		case 3:
                			output.writeByte(this.item.type);
                			output.writeInt(this.item.id);
                			break;
                		case 4:
                			output.writeInt(GameState.instance.objectId);
                			output.writeShort(this.item.itemCode);
                			break;
                	}
                    NetworkClient.queuePacket(output);
                }
                
                buf.append("套装信息：正在加载...\n");
            } else {
                buf.append(buildSuitText(this.item.detail));
            }
        }
        
        if (this.item.description != null && !this.item.description.equals("")) {
            buf.append(this.item.description + "\n");
        }
        if (this.item.tradable) {
            buf.append("/Z" + (GameResources.FONT_H + 10) + 10 + "z/");
            buf.append(this.item.value);
        } else {
            buf.append("/Y0x00ffff");
            buf.append("非卖品");
            buf.append("y/");
        }
        
        // The set text appears in this build only. A later buildInfoText for the same item, with
        // no new detail stored, queues the request again and shows the loading line.
        this.item.detail = null;
        return buf.toString();
    }

    /**
     * Appends each entry on its own line, skipping null, empty and literal "null" strings in any
     * letter case. Every entry must be a String or the cast fails.
     */
    private static void appendLines(StringBuffer buf, Vector lines) {
        Enumeration rows = lines.elements();
        String line;
        while (rows.hasMoreElements()) {
            line = (String) rows.nextElement();
            if (line == null || line.length() == 0 || line.equalsIgnoreCase("null")) {
                continue;
            }
            buf.append("\n");
            buf.append(line);
        }
    }

    /**
     * Writes the name in its rarity color, then every attribute in extras in the Hashtable's
     * enumeration order, two per line, zero values included, then rating and gem status. Unlike
     * setItem, the equip lookup uses info.code even when it is not positive. Rating detail and
     * gems appear only for starRated items, and the quality words are added only when qualityRated
     * is set.
     */
    public static String describeItem(Item info) {
        StringBuffer buf = new StringBuffer();

        // Six hex digits of the rarity color form the /Y0x color tag. describeSimple,
        // describeNamed and describeUsable build it the same way.
        String colorStr = TextList.formatHex(Item.colorOf(info.rarity), 6);

        buf.append("/Y0x" + colorStr);
        buf.append(info.name);
        buf.append("y/");

        EquipDetail equip = (EquipDetail) GameItemManager.itemSets.get(new Integer(info.code));
        Hashtable extras = (Hashtable) GameItemManager.itemAttributes.get(GameItemManager.makeKey(info.type, info.id, info.code));
        Enumeration keys;
        Integer slotId;
        if (extras != null) {
            int count = 0;
            keys = extras.keys();
            while (keys.hasMoreElements()) {
                slotId = (Integer) keys.nextElement();
                if (count % 2 == 0) {
                    buf.append("\n");
                } else {
                    buf.append("      ");
                }
                buf.append("/Y0xfc9b02");

                buf.append(AttributeNames.attributeName(slotId.intValue()) + ":");
                buf.append("y/");
                buf.append("/Y0xffff00");
                buf.append(extras.get(slotId));
                buf.append("y/");
                count++;
            }
        }

        if (!info.starRated) {
            buf.append("/Y0x00ff00");
            buf.append("\n");
            buf.append("无法星级鉴定");
            buf.append("y/");
        }

        if (!info.qualityRated) {
            buf.append("/Y0x00ff00");
            buf.append("\n");
            buf.append(" 无法资质鉴定");
            buf.append("y/");
        }

        if (info.starRated) {
            // When there is no equip detail, the not-rated texts and the no-gem text are written
            // directly rather than through appendGems.
            if (equip == null) {
                buf.append("/Y0x00ff00");
                buf.append("\n");
                buf.append("未星级鉴定");
                if (info.qualityRated) {
                    buf.append(" 未资质鉴定");
                }

                buf.append("\n");
                buf.append("未镶嵌宝石");
                buf.append("y/");
            } else {
                buf.append("/Y0x00ff00");
                if (equip.starLevel > 0) {
                    buf.append("\n");
                    buf.append("已星级鉴定");
                } else {
                    buf.append("\n");
                    buf.append("未星级鉴定");
                }
                if (info.qualityRated) {
                    if (equip.extraList != null) {
                        buf.append(" 已资质鉴定");
                    } else {
                        buf.append(" 未资质鉴定");
                    }
                }
                buf.append("y/");
                appendGems(buf, equip);
            }
        }


        return buf.toString();
    }

    /**
     * An absent or empty gemList prints the no-gem line. Otherwise it writes a header and one /Z
     * token per non-null entry, whose second number is gem.flag + 10 added numerically, so flag 2
     * gives 12. Entries must be LogEntry instances.
     */
    private static void appendGems(StringBuffer buf, EquipDetail equip) {
        if (equip.gemList == null || equip.gemList.size() <= 0) {
            buf.append("\n");
            buf.append("/Y0x00aadd");
            buf.append("未镶宝石");
            buf.append("y/");
        } else {
            buf.append("\n");
            buf.append("/Y0x00aadd");
            buf.append("宝石孔:");
            buf.append("y/");
            Enumeration keys = equip.gemList.elements();
            LogEntry gem;
            while (keys.hasMoreElements()) {
                gem = (LogEntry) keys.nextElement();
                if (gem == null) {
                    continue;
                }
                buf.append("/Z" + (GameResources.FONT_J + 10) + (gem.flag + 10) + "z/");
            }
        }
    }

    /**
     * Writes the name in its rarity color, then the description in green on the next line.
     * describeNamed differs only by a space before the description.
     */
    public static String describeSimple(Item item) {
        StringBuffer buf = new StringBuffer();

        String colorStr = TextList.formatHex(Item.colorOf(item.rarity), 6);
        buf.append("/Y0x" + colorStr);
        buf.append(item.name);
        buf.append("y/");
        buf.append("\n");

        buf.append("/Y0x00ff00");
        buf.append(item.description);
        buf.append("y/");
        return buf.toString();
    }

    public static String describeNamed(Item item) {
        StringBuffer buf = new StringBuffer();

        String colorStr = TextList.formatHex(Item.colorOf(item.rarity), 6);
        buf.append("/Y0x" + colorStr);
        buf.append(item.name);
        buf.append("y/");
        buf.append("\n");

        buf.append("/Y0x00ff00");
        buf.append(" " + item.description);
        buf.append("y/");
        return buf.toString();
    }

    /**
     * description must not be null; when it equals the empty string, it is skipped. A cooldown
     * line is added only when cooldown is positive.
     */
    public static String describeUsable(Item item) {
        StringBuffer buf = new StringBuffer();

        String colorStr = TextList.formatHex(Item.colorOf(item.rarity), 6);
        buf.append("/Y0x" + colorStr);
        buf.append(item.name);
        buf.append("y/");
        buf.append("\n");
        if (!item.description.equals("")) {
            buf.append("/Y0x00ff00");
            buf.append(item.description);
            buf.append("y/");
        }
        if (item.cooldown > 0) {
            buf.append("\n");
            buf.append("/Y0x00ff00");
            buf.append("冷却时间：");
            buf.append(item.cooldown);
            buf.append("y/");
        }
        return buf.toString();
    }

    /**
     * Draws the dimmed frame, then the header row, then the InfoPanel. The cursor starts one CJK
     * width right of the stored textX and 4 pixels below the stored textY. It is reset to the
     * panel corner at the end so the offsets do not build up from one frame to the next.
     */
    public final void paint(Graphics g) {
        GraphicUtil.drawDimmedFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        this.textX += GraphicUtil.cjkCharWidth;
        this.textY += 4;

        if (this.item != null) {
            // The rarity frame icon is drawn first, and the item icon is drawn over it at the same
            // point.
            IconRenderer.drawIcon(
            		GameResources.SLOT_ICON_TYPE,	// icon type
            		g,								// graphics
            		this.textX,						// x
            		this.textY,						// y
            		-1,
            		UiScreen.ANCHOR_LEFT,
            		Item.getImage(this.item.rarity),	// icon id
            		true);
            
            IconRenderer.drawIcon(this.item.getKind(), g, this.textX, this.textY, -1, UiScreen.ANCHOR_LEFT, this.item.index, true);
            // The name is centered on the panel's horizontal middle, two pixels below the icon
            // row.
            this.textX = this.panelX + this.panelWidth / 2;
            this.textY += 2;

            // 物品名称
            GraphicUtil.drawOutlinedString(g, this.item.name, this.textX, this.textY, Item.colorOf(this.item.rarity), 0, UiScreen.ANCHOR_CENTER);

            // 物品类型
            if (this.item.isEquipment()) {
                // The equipment label is right-aligned to the panel's right edge on the same row
                // as the name.
                this.textX = this.panelX + this.panelWidth;
                GraphicUtil.drawOutlinedString(g, this.itemDesc, this.textX, this.textY, 0xffff, 0, UiScreen.ANCHOR_RIGHT);
            }


            this.textX = this.panelX;
            this.textY += GraphicUtil.fontHeight;
        }

        this.infoPanel.paint(g);
        
        this.textX = this.panelX;
        this.textY = this.panelY;
    }

    /**
     * Called every frame while the panel is open: '#' turns the page.
     */
    public final void reset() {
        // Delegates to InfoPanel.update on each call.
        this.infoPanel.update();
    }

    /**
     * A tap anywhere inside the panel rectangle advances the InfoPanel one page and returns true.
     * Taps outside it return false and change nothing.
     */
    public final boolean handleClick(int x, int y) {
        if (GraphicUtil.isPointInRect(x, y, this.panelX, this.panelY, this.panelWidth, this.panelHeight)) {
            this.infoPanel.nextPage();
            return true;
        }
        return false;
    }
}
