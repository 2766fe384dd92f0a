/*
 * Applies server sync packets to the player, other characters, the inventory and mounts. The
 * constructor subscribes to five packet types on EventBus. onMessage reads each packet field by
 * field in a fixed order, so each case must consume fields exactly as the packet lays them out.
 * Type 94 updates one character attribute, 96 one inventory slot, 307 the player's stat block,
 * 1184 the buff list, and 1130 one mount attribute. Several cases then post negative-numbered
 * events.
 */
package unnamed;

public final class SyncHandler implements ResponseHandler {
    public SyncHandler() {
        EventBus.addListener((short) 94, this);
        EventBus.addListener((short) 1130, this);
        EventBus.addListener((short) 96, this);
        EventBus.addListener((short) 307, this);
        EventBus.addListener((short) 1184, this);
    }

    public final void onMessage(Packet packet) {
        String str;
        switch (packet.type) {
        case 94:
            // Field id comes first, then target id; a target id of 0 or less means the player.
            short fieldId = packet.readShort();
            int targetId = packet.readInt();
            Character target = null;
            if (targetId > 0) {
                target = (Character) SpriteManager.sprites
                        .get(new Integer(targetId));
            } else {
                target = GameState.instance;
            }

            // When the target is unknown, reading stops here, so delta and value stay unread.
            if (target != null) {
                int delta = packet.readInt();
                int value = packet.readInt();
                switch (fieldId) {
                case 10:
                    // HP: the float text is kind 2 for a gain and 0 otherwise. A loss on the
                    // player sets spareCounter to 15 only when it is 0.
                    target.setHp(value);
                    SpriteManager.removeCharacter(target);
                    byte messageType = 0;
                    if (delta > 0) {
                        messageType = 2;
                    } else if (delta < 0 && target == GameState.instance) {
                        if (MainGameCanvas.spareCounter == 0) {
                            MainGameCanvas.spareCounter = 15;
                        }
                    }

                    if (delta != 0) {
                        target.messageSink.addFloatTextWithKind(String.valueOf(delta),
                                messageType);
                    }
                    break;
                case 12:
                    // Level: a gain shows as float text of kind 4; a loss is applied without a
                    // message.
                    target.setLevel(value);
                    if (delta > 0) {
                        target.messageSink.addFloatTextWithKind(String.valueOf(delta),
                                (byte) 4);
                    }
                    break;
                case 90:
                    // Fields 90, 92, 101 and 30 go to the player or to GameState whatever the
                    // target was.
                    GameState.instance.mana = value;
                    break;
                case 92:
                    GameState.instance.energy = value;
                    break;
                case 101: // yuanbao (README 'Items')
                    GameState.yuanbao = value;
                    break;
                case 30: // money (README 'Money')
                    GameState.instance.gold = value;
                    break;
                case 154:
                    // Rank: a character on layer 8 also gets the congratulation message and event
                    // -700. Every target gets an AvatarView using magicModels[2], raised 10
                    // pixels, added to its messageSink children.
                    target.rank = value;
                    AvatarView effect;
                    if (target.layer == 8) {
                        ChatPanel
                                .addSystemMessage(new StringBuffer().append("恭喜您升级到了").append(value).append("级").toString());
                        EventBus.postEvent((short) -700, null);
                    }

                    (effect = new AvatarView())
                            .setModel(GameResources.magicModels[2]);
                    effect.setState(0);
                    effect.offsetY = -10;
                    target.messageSink.children.addElement(effect);
                    break;
                default:
                    // Other field ids are logged; their delta and value have already been read.
                    System.out.println(new StringBuffer()
                            .append("DataSyncManager.updateAttData() 未处理的同步类型")
                            .append(fieldId).toString());
                }
            }
            break;
        case 96:
            byte slot = packet.readByte();
            byte action = packet.readByte();
            Item[] items = GameItemManager.ownedItems;
            // An out-of-range slot leaves the switch before any of the closing events are posted.
            if (slot < 0 || slot >= items.length) {
                break;
            }

            // Action 0 empties the slot and action 1 fills or updates it. Other actions change
            // nothing but still post the closing events.
            if (action == 0) {
                items[slot] = null;
            } else if (action == 1) {
                // One byte is skipped before the new count.
                packet.readByte();
                byte newCount = packet.readByte();
                Item item;
                // An empty slot gets a new Item bound to that slot number.
                if ((item = items[slot]) == null) {
                    item = new Item();
                    items[slot] = item;
                    item.slot = slot;
                }

                byte oldCount = (byte) item.count;
                item.count = newCount;
                GameItemManager.readItem(packet, item);

                // Equipment reads extra details and is indexed by code in itemsById. Special items
                // are stored as the result of item.copy(), others as the slot's own object.
                if (item.isEquipment()) {
                	GameItemManager.readItemDetails(packet, item);
                    if (item.isSpecial()) {
                        GameItemManager.itemsById
                                .put(new Integer(item.code), item.copy());
                    } else {
                        GameItemManager.itemsById.put(new Integer(item.code),
                                item);
                    }

                    EventBus.postEvent((short) -800, null);
                }

                byte delta;
                // Only gains are announced. Going from 2 to 5 gives delta 3, appended as 13 after
                // the kind and index (each also plus 10), then the quality colour and the name.
                if ((delta = (byte) (newCount - oldCount)) > 0) {
                    str = new StringBuffer()
                            .append("/X")
                            .append(item.getKind() + 10)
                            .append(item.index + 10)
                            .append(delta
                                    + 10)
                                    .append(Item.colorHexForQuality(item.rarity))
                            .append("x/").append(item.name).toString();
                    ChatPanel.addBubble(str, (byte) 1);
                }
            }

            // Every handled slot change ends by posting -1100, ticking slots of type 1 and
            // recounting occupied slots into itemCount.
            EventBus.postEvent((short) -1100, null);
            BuffManager.tickSlotsOfType((byte) 1);
            GameItemManager.itemCount = GameItemManager
                    .countOccupiedSlots();
            break;
        case 307: // the player's own stats (README 'The role's own state')
            GameState self = GameState.instance;
            // Fields are read in this fixed order; attrPoints is the one short among the ints.
            self.rank = packet.readInt();
            self.exp = packet.readInt();
            self.maxExp = packet.readInt();
            self.hp = packet.readInt();
            self.maxHp = packet.readInt();
            self.mana = self.level = packet.readInt(); // 精气: shown from level, spent from mana
            self.maxMp = packet.readInt();
            self.strength = packet.readInt();
            self.agility = packet.readInt();
            self.constitution = packet.readInt();
            self.spirit = packet.readInt();
            self.attrPoints = packet.readShort();
            self.energy = packet.readInt();
            self.physMin = packet.readInt();
            self.physMax = packet.readInt();
            self.magicMin = packet.readInt();
            self.magicMax = packet.readInt();
            self.mountId = packet.readInt();
            self.inspiration = packet.readInt();
            GameState.flowerCount = packet.readInt(); // 收到鲜花 (扩展信息)
            break;
        case 1184: // the player's buffs, the whole list (README 'The role's own state')
            // Replaces the whole buff list. The count is read as a signed byte, so at most 127
            // entries are read.
            GameState.instance.buffs.removeAllElements();
            for (int n = packet.readByte(), i = 0; i < n; i++) {
                Buff buff = new Buff();
                buff.buffId = packet.readInt();
                buff.name = packet.readString();
                buff.remaining = packet.readInt();
                buff.level = packet.readByte();
                buff.iconId = packet.readByte();
                GameState.instance.buffs.addElement(buff);
            }
            EventBus.postEvent((short) -1400, null);
            break;
        case 1130:
            // Reads field id, horse id, one skipped int and then the value, all before the horse
            // lookup, so an unknown horse still consumes them.
            short fieldId2 = packet.readShort();
            int horseId = packet.readInt();
            packet.readInt();
            int value2 = packet.readInt();
            ItemData horse;

            if ((horse = HorseManager.findHorse(horseId)) != null) {
                switch (fieldId2) {
                case 2:
                case 4:
                case 6:
                case 8:
                    // Fields 2, 4, 6 and 8 are kept in the attributes map, keyed by field id.
                    horse.attributes.put(new Integer(fieldId2), new Integer(
                            value2));
                    break;
                case 94:
                    // Field 94 stores slotType, and the message reports it as the mount's new
                    // level.
                    horse.slotType = (byte) value2;
                    BuffManager.tickSlotsOfType((byte) 2);
                    ChatPanel
                            .addSystemMessage(new StringBuffer().append("恭喜您，坐骑/Y0x00ff00").append(horse.title).append("y/升级到").append(horse.slotType).append("级。").toString());
                    break;
                case 95:
                    // If this is the ridden mount, move speed becomes price / 30, so 150 gives 5.
                    horse.price = value2;
                    if (GameState.instance.mountId == horseId) {
                        GameState.instance.setMoveSpeed(horse.price / 30);
                    }
                    break;
                case 96:
                    horse.quantity = value2;
                    break;
                case 97:
                    horse.maxStack = value2;
                    break;
                case 98:
                    // The gain is taken from the full int before the byte cast: rarity 40 and
                    // value 55 give a popup for 15, and a drop updates without a popup.
                    int gain = value2 - horse.rarity;
                    horse.rarity = (byte) value2;
                    if (gain > 0) {
                        UiManager
                                .openSimplePopup(new StringBuffer().append("坐骑饱食度增加/Y0x00ff00").append(gain).append("y/").toString());
                    }
                    break;
                default:
                }
            }
            break;
        }

    }

    public final void onEvent(int eventId, Object eventData) {
    }
}
