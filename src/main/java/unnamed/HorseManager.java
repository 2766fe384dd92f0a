/*
 * Keeps the client's list of mounts in the static horses array and keeps it in step with server
 * messages. The constructor registers one instance with EventBus. onMessage parses incoming
 * packets to rebuild the list, append a horse, or update one found by findHorse. onEvent turns
 * negative codes into popups about the viewed horse. readHorse, readSpecialSkills and readSkills
 * consume packet fields in a fixed order, so every read must match the sender's layout or all
 * later fields shift. A horse's quality field serves as its id: findHorse matches on it, and
 * rideHorse sends it in the ride request.
 */
package unnamed;

public final class HorseManager implements ResponseHandler {
    /**
     * Shared by every handler and static helper here, and null until a horse list (1026) or an
     * added horse (1030) arrives. Each entry's quality holds the horse id that findHorse matches.
     */
    public static ItemData[] horses;

    public HorseManager() {
        // Packet codes and error codes this handler listens for
        EventBus.addListener((short) 1028, this);
        EventBus.addListener((short) 1026, this);
        EventBus.addListener((short) 1030, this);
        EventBus.addListener((short) 1036, this);
        EventBus.addListener((short) 1085, this);
        EventBus.addListener((short) 1044, this);
        EventBus.addListener((short) 1048, this);
        EventBus.addListener((short) -490, this);
        EventBus.addListener((short) -480, this);
        EventBus.addListener((short) -500, this);
        EventBus.addListener((short) -440, this);
        EventBus.addListener((short) -510, this);
        EventBus.addListener((short) -520, this);
        EventBus.addListener((short) -550, this);
        EventBus.addListener((short) -560, this);
        EventBus.addListener((short) -460, this);
        EventBus.addListener((short) 1005, this);
    }

    /**
     * Dispatches on packet.type, and any code not listed falls to default and is ignored. Where a
     * horse id is read first and findHorse returns null, the rest of that packet is left unread.
     */
    public final void onMessage(Packet packet) {
        switch (packet.type) {
            case 1005: {
                ItemData horse;
                if ((horse = findHorse(packet.readInt())) != null) {
                    // Special skills are read before ordinary skills, the same order readHorse
                    // uses.
                    readSpecialSkills(packet, horse);
                    readSkills(packet, horse);
                }
                break;
            }
            case 1026: {
                byte count;
                // Replaces the whole list with a new array sized by the signed count byte, so
                // every previous entry is dropped.
                horses = new ItemData[count = packet.readByte()];
                System.out.println(new StringBuffer().append("UIHorseList.readHorseList() 拥有坐骑个数:").append(count).toString());
                for (int i = 0; i < count; i++) {
                    ItemData horse = new ItemData();
                    readHorse(packet, horse);
                    horses[i] = horse;
                    System.out.println(new StringBuffer().append("坐骑").append(horse.title).toString());
                }
                return;
            }
            case 1028:
                UiManager.createPopup("坐骑饱食度太低，请喂食后再骑乘。", 3000);
                // Queues a list request so the horse data is fetched again after the refusal.
                requestHorseList();
                return;
            case 1030: {
                ItemData horse = new ItemData();
                readHorse(packet, horse);
                // With no list yet, the new horse becomes the only entry.
                if (horses == null) {
                    horses = new ItemData[1];
                    horses[0] = horse;
                    break;
                }

                // Grows the array by one. For example, with 3 horses a 4-slot copy is made and the
                // new horse goes at index 3.
                int length = horses.length;
                ItemData[] grown = new ItemData[length + 1];
                System.arraycopy(horses, 0, grown, 0, length);
                grown[length] = horse;
                horses = grown;
                return;
            }
            case 1036: {
                ItemData horse;
                if ((horse = findHorse(packet.readInt())) != null) {
                    int value = packet.readInt();
                    byte index = packet.readByte();
                    // The slot index from the packet is bounds-checked so an out-of-range index
                    // skips the store. The attribute map is still read afterwards.
                    if (index >= 0 && index < horse.statValues.length) {
                        horse.statValues[index] = value;
                    }
                    horse.attributes = GameItemManager.readAttributeMap(packet);
                }
                return;
            }
            case 1044: {
                ItemData horse;
                if ((horse = findHorse(packet.readInt())) != null) {
                    readSkills(packet, horse);
                    UiManager.createPopup("洗技能成功", 3000);
                }
                return;
            }
            case 1048: {
                ItemData horse;
                if ((horse = findHorse(packet.readInt())) != null) {
                    byte index = packet.readByte();
                    byte locked = packet.readByte();
                    // Only slots 0 to 4 are handled, matching the five-entry skill array
                    // readSkills creates. The byte goes into statTypes, the same array readSkills
                    // fills with lock flags.
                    if (index >= 0 && index < 5) {
                        horse.statTypes[index] = locked;
                        Skill skill;
                        if ((skill = horse.gems[index]) != null) {
                            // A value of 1 is shown as locked, and any other value as unlocked.
                            UiManager.createPopup(new StringBuffer().append("技能/Y0x00ff00").append(skill.name).append("y/").append(locked == 1 ? "已锁定" : "已解锁").toString(), 3000);
                        }
                    }
                }
                return;
            }
            case 1085: {
                ItemData horse;
                if ((horse = findHorse(packet.readInt())) != null) {
                    byte state = packet.readByte();
                    // The state byte overwrites durability, which readHorse also fills. A zero
                    // state tells the player the fostering has ended.
                    horse.durability = state;
                    if (state == 0) {
                        UiManager.createPopup(new StringBuffer().append(horse.title).append("寄养已终止").toString(), 3000);
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Fills an existing ItemData from a full horse record. Ints and bytes that are read without
     * being stored are skipped only to keep the stream aligned.
     */
    private void readHorse(Packet packet, ItemData horse) {
        packet.readInt();
        horse.quality = packet.readInt();
        horse.title = packet.readString();
        horse.enhanceLevel = packet.readByte();
        packet.readInt();
        horse.quantity = packet.readInt();
        horse.maxStack = packet.readInt();
        horse.slotType = packet.readByte();
        horse.rarity = packet.readByte();
        horse.tier = packet.readByte();
        horse.price = packet.readShort();
        horse.description = packet.readString();
        horse.durability = packet.readByte();
        horse.iconName = packet.readString();
        packet.readByte();
        horse.attributes = GameItemManager.readAttributeMap(packet);

        // There is one entry per statValues slot: an int id, and an item record follows only when
        // that id is positive. Slots whose id is 0 or less keep their old value.
        for (int i = 0; i < horse.statValues.length; i++) {
            int itemId;
            if ((itemId = packet.readInt()) > 0) {
                horse.statValues[i] = itemId;
                Item item = new Item();
                item.code = itemId;
                item.type = packet.readByte();
                // A type of -1 ends the item record right after the type byte, and that item is
                // built but stored nowhere.
                if (item.type != -1) {
                    item.id = packet.readInt();
                    item.name = packet.readString();
                    item.count = 1;
                    item.index = packet.readByte();
                    item.bound = packet.readByte() == 1;
                    item.durability = packet.readShort();
                    item.tradable = packet.readByte() == 1;
                    item.rarity = packet.readByte();
                    item.slot = packet.readByte();
                    item.subType = packet.readByte();
                    item.stackLimit = packet.readByte();
                    item.description = packet.readString();
                    item.tier = packet.readByte();
                    // Only equipment carries extra details and is cached in itemsById under its
                    // code. Special items are stored as a copy, and others as the object itself.
                    if (item.isEquipment()) {
                        GameItemManager.readItemDetails(packet, item);
                        if (item.isSpecial()) {
                            GameItemManager.itemsById.put(new Integer(item.code), item.copy());
                        } else {
                            GameItemManager.itemsById.put(new Integer(item.code), item);
                        }
                    }
                }
            }
        }

        readSpecialSkills(packet, horse);
        readSkills(packet, horse);
    }

    /**
     * Reads a count byte and then that many entries, each starting with a presence byte; an entry
     * whose byte is not 1 has no further fields. The five-slot gems array is created on first use.
     * Entries past its length are still read but dropped, which keeps the stream aligned.
     */
    private static void readSkills(Packet packet, ItemData horse) {
        byte count;
        if ((count = packet.readByte()) > 0) {
            if (horse.gems == null) {
                horse.gems = new Skill[5];
            }

            for (int i = 0; i < count; i++) {
                if (packet.readByte() == 1) {
                    Skill skill = new Skill();
                    // Packed as skillId << 16 | parentId << 8 | level
                    int packed = packet.readInt();
                    // For example, packed 0x00120305 gives skillId 0x12 (18), parentId 3 and level
                    // 5. The shift is signed, so a negative packed value gives a negative skillId.
                    skill.skillId = packed >> 16;
                    skill.parentId = packed >> 8 & 0xff;
                    skill.level = packed & 0xff;
                    skill.name = packet.readString();
                    skill.description = packet.readString();
                    byte locked = packet.readByte();
                    if (i < horse.gems.length) {
                        horse.gems[i] = skill;
                        // statTypes at the same index holds the skill's lock flag, which packet
                        // 1048 later updates.
                        horse.statTypes[i] = locked;
                    }
                }
            }
        }
    }

    /**
     * Uses the same layout as readSkills but without the presence and lock bytes, so every counted
     * entry is a full skill. Results go to sockets, which is created with five slots on first use,
     * and extra entries are read and dropped.
     */
    private static void readSpecialSkills(Packet packet, ItemData horse) {
        byte count;
        if ((count = packet.readByte()) > 0) {
            if (horse.sockets == null) {
                horse.sockets = new Skill[5];
            }

            for (int i = 0; i < count; i++) {
                Skill skill = new Skill();
                // Packed as skillId << 16 | parentId << 8 | level
                int packed = packet.readInt();
                skill.skillId = packed >> 16;
                skill.parentId = packed >> 8 & 0xff;
                skill.level = packed & 0xff;
                skill.name = packet.readString();
                skill.description = packet.readString();
                if (i < horse.sockets.length) {
                    horse.sockets[i] = skill;
                }
            }
        }
    }

    public static void requestHorseList() {
        // Sends a request with code 1022 and no body. onMessage calls it after code 1028 so the
        // list is fetched again.
        NetworkClient.queuePacket(PacketWriter.obtain((short) 1022));
    }

    /**
     * The horse shown is the one selected in the list screen on platform 10. On every other
     * platform it is the first horse, at index 0. The empty-slot check runs before any code is
     * handled. With no horse at that index in the list, only codes that name the horse stop there.
     */
    public final void onEvent(int code, Object data) {
        byte index = 0;
        switch (GameConfig.platform) {
            case 10:
                index = HorseListScreen.selectedIndex;
                break;
            default:
                break;
        }
        // missing covers both no list and an index outside it. For example, with 2 horses and
        // index 2, missing is true, so code -500 shows the empty popup while -510 falls through to
        // its own message.
        boolean missing = horses == null || index < 0 || index >= horses.length;
        if (missing ? (code == -540 || code == -520 || code == -500 || code == -490 || code == -480) : horses[index] == null) {
            UiManager.openSimplePopup("你所查看的坐骑是空的");
            return;
        }
        switch (code) {
            case -560:
                UiManager.openSimplePopup("坐骑在寄养中不能放生");
                return;
            case -550:
                UiManager.openSimplePopup("坐骑在骑乘中不能放生");
                return;
            case -540:
                UiManager.openSimplePopup(new StringBuffer().append("您忘了您的 [ ").append(horses[index].title).append(" ] 还在别处寄养呢，现在可不能骑乘哦！").toString());
                return;
            case -520:
                TeamManager.showMallPrompt(new StringBuffer().append("您的寄养符不足，不能寄养您的 [ ").append(horses[index].title).append(" ] ").toString(), new int[]{0, 1670});
                return;
            case -510:
                UiManager.openSimplePopup("没有找到对应的坐骑");
                return;
            case -500:
                UiManager.openSimplePopup(new StringBuffer().append("您忘了您的 [ ").append(horses[index].title).append(" ] 还在别处寄养呢，现在可不能骑乘哦！").toString());
                return;
            case -490:
                TeamManager.showMallPrompt(new StringBuffer().append("您身上的凝心散不足，不能锁定 [ ").append(horses[index].title).append(" ] 的感悟技能哦").toString(), new int[]{0, 1696});
                return;
            case -480:
                TeamManager.showMallPrompt(new StringBuffer().append("您的天命丸不足，不能对 [ ").append(horses[index].title).append(" ] 的感悟技能重置哦").toString(), new int[]{0, 1698});
                return;
            case -460:
                UiManager.openSimplePopup("您的坐骑栏已满，不能在收养更多坐骑。");
                break;
            case -440:
                UiManager.openSimplePopup("亲，您还没有坐骑口粮啊。不能喂食啊，亲，去买点口粮吧。");
                return;
            default:
                break;
        }
    }

    public static void rideHorse(ItemData horse) {
        // Horses with rarity below 11 are refused locally and no request is sent. rarity is the
        // value filled by readHorse.
        if (horse.rarity < 11) {
            UiManager.createPopup("需要喂食才能骑乘", 3000);
            return;
        }
        PacketWriter request;
        (request = PacketWriter.obtain((short) 1000)).writeInt(horse.quality);
        NetworkClient.queuePacket(request);
    }

    public static ItemData findHorse(int horseId) {
        if (horses == null) {
            return null;
        }
        // Linear scan that returns the first match. It returns null when the list is absent or no
        // entry matches.
        for (int i = 0; i < horses.length; i++) {
            if (horses[i].quality == horseId) {
                return horses[i];
            }
        }
        return null;
    }

    public static boolean isRidingHorse(int horseId) {
        // True when the given id equals mountId in the shared GameState instance.
        return GameState.instance.mountId == horseId;
    }
}
