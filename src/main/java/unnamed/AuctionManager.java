/*
 * Keeps client-side auction state in three static Vectors filled from server packets, and sends
 * auction, bid and detail requests. loadAuctions and loadBids rebuild auctionList and
 * pendingAuctions from a count-prefixed run of records parsed by readAuctionItem. onMessage, once
 * the constructor has registered it, drops a removed item from auctionList and replaces bidList
 * with id-only items. requestAuctions and requestBids send only while their list is null, so
 * clearAuctions, which nulls all three lists, lets the next request go out again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

// 竞拍系统
public final class AuctionManager implements ResponseHandler {
    public static Vector pendingAuctions = null;
    public static Vector auctionList = null;
    private static Vector bidList = null;
    /**
     * Written into every posting by sendAuction between the count and the price; 7 by default, set
     * to 3 by the static block when the platform is 10.
     */
    public static byte auctionFlag = 7;

    static {
        switch (GameConfig.platform) {
            case 10:
                auctionFlag = 3;
            	break;
            default:
            	break;
        }
    }

    /**
     * Registering for types 118 and 124 is what routes those server packets to onMessage.
     */
    public AuctionManager() {
        EventBus.addListener((short) 118, this);
        EventBus.addListener((short) 124, this);
    }

    
    public final void onEvent(int what, Object object) {
    }

    public final void onMessage(Packet packet) {
        switch (packet.type) {
            case 118: {
                int id;
                // A negative id, or no list yet, leaves auctionList untouched.
                if ((id = packet.readInt()) >= 0) {
                    if (auctionList != null) {
                        Enumeration elements = auctionList.elements();
                        AuctionItem item;
                        // Scans until an item's id matches; if none matches it returns with no
                        // change, and only the first match is removed.
                        do {
                            if (!elements.hasMoreElements()) {
                                return;
                            }
                        } while ((item = (AuctionItem) elements.nextElement()).id != id);
                        auctionList.removeElement(item);
                        break;
                    }
                }
                return;
            }
            case 124: {
                // bidList is replaced before the count is read, so a count of zero or less still
                // leaves an empty list; each item carries only its id.
                bidList = new Vector();
                byte count;
                if ((count = packet.readByte()) <= 0) {
                    return;
                }
                for (int i = 0; i < count; ++i) {
                    AuctionItem item;
                    (item = new AuctionItem()).id = packet.readInt();
                    bidList.addElement(item);
                }
                break;
            }
        }
    }

    public static void loadAuctions(Packet in) {
        // Reset even when the count is zero or less, leaving an empty but non-null list, which
        // stops requestBids from asking again.
        auctionList = new Vector();
        byte count;
        if ((count = in.readByte()) <= 0) {
            return;
        }
        byte i = 0;
        while (i < count) {
            AuctionItem item;
            item = readAuctionItem(in);
            addBid(item);
            ++i;
        }
    }

    public static void loadBids(Packet in) {
        // Like loadAuctions, always leaves a non-null list, which stops requestAuctions from
        // asking again.
        pendingAuctions = new Vector();
        byte count;
        if ((count = in.readByte()) > 0) {
            for (int i = 0; i < count; ++i) {
                AuctionItem item;
                item = readAuctionItem(in);
                addAuction(item);
            }
        }
    }

    public static void addBid(AuctionItem item) {
        if (auctionList == null) {
            auctionList = new Vector();
        }
        auctionList.addElement(item);
    }

    /**
     * Reads fields in the exact order the packet carries them; changing the order shifts every
     * later field.
     */
    public static AuctionItem readAuctionItem(Packet in) {
        AuctionItem item;
        (item = new AuctionItem()).id = in.readInt();
        item.type = in.readByte();
        item.itemName = in.readString();
        item.quality = in.readByte();
        item.iconIndex = in.readInt();
        item.stackCount = in.readInt();
        item.sourceBag = in.readInt();
        item.itemLevel = in.readByte();
        item.startPrice = in.readInt();
        item.buyoutPrice = in.readInt();
        item.sourceSlot = in.readInt();
        item.currentPrice = in.readInt();
        // The price never drops below the start price: start 100 with current 0 gives current 100.
        if (item.currentPrice < item.startPrice) {
            item.currentPrice = item.startPrice;
        }
        item.bidder = in.readString();
        item.seller = in.readString();
        item.remainingTime = in.readString();
        return item;
    }

    /**
     * Checks cost only against the player's gold; cost itself is not sent. Returns true once
     * queued, false when gold is short (cost 500 with gold 300 shows the popup) or building the
     * packet throws.
     */
    public static boolean sendBid(int itemId, int amount, int price, int mode, int cost) {
        if (cost > GameState.instance.gold) {
            UiManager.openCallbackPopup("背包中的金币不足！", (short) -1, null, null, false);
            return false;
        }
        try {
            PacketWriter event;
            (event = PacketWriter.obtain((short) 110)).writeInt(itemId);
            event.writeInt(amount);
            event.writeInt(price);
            event.writeByte(mode);
            NetworkClient.queuePacket(event);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void addAuction(AuctionItem item) {
        if (pendingAuctions == null) {
            pendingAuctions = new Vector();
        }
        pendingAuctions.addElement(item);
    }

    /**
     * Sends request 112 only while pendingAuctions is null; a loaded list is reused until
     * clearAuctions.
     */
    public static void requestAuctions() {
        if (pendingAuctions != null) {
            return;
        }
        PacketWriter pw = PacketWriter.obtain((short) 112);
        NetworkClient.queuePacket(pw);
    }

    public static void requestBids() {
        if (auctionList != null) {
            return;
        }
        PacketWriter pw = PacketWriter.obtain((short) 128);
        NetworkClient.queuePacket(pw);
    }

    public static void submitBid(AuctionItem item, int amount) {
        // Checks run in order and only the first failing one shows a popup; nothing is sent unless
        // all pass.
        boolean valid = false;
        if (amount < 0) {
            UiManager.createPopup("竞拍价格不能小于0", 3000);
        } else if (item.seller.equals(GameState.instance.name)) {
            UiManager.createPopup("不能竞拍自己拍卖的物品！", 3000);
        } else if (amount < item.startPrice) {
            UiManager.createPopup("所出价格比起拍价格低", 3000);
        } else if (amount < item.currentPrice) {
            UiManager.createPopup("所出价格比当前价格低", 3000);
        } else if (amount > item.buyoutPrice && item.buyoutPrice > 0) {
            UiManager.createPopup("所出价格大于等于一口价", 3000);
        } else if (amount > GameState.instance.gold) {
            UiManager.createPopup("没有足够的金币", 3000);
        } else {
            valid = true;
        }
        if (valid) {
            PacketWriter packet;
            (packet = PacketWriter.obtain((short) 116)).writeInt(item.id);
            packet.writeInt(amount);
            NetworkClient.queuePacket(packet);
        }
    }

    /**
     * Null items are ignored; otherwise bids exactly the buyout price through submitBid, so the
     * seller, gold and price checks still apply.
     */
    public static void bidAtFixedPrice(AuctionItem item) {
        if (item == null) {
            return;
        }
        if (item.buyoutPrice <= 0) {
            UiManager.createPopup("拍卖者未设置一口价", 3000);
        } else {
            AuctionManager.submitBid(item, item.buyoutPrice);
        }
    }

    public static void sendAuction(String itemName, int slot, int count, byte type, byte subType, int price, byte priceType, byte duration) {
        PacketWriter packet;
        (packet = PacketWriter.obtain((short) 119)).writeByte(type);
        packet.writeByte(subType);
        packet.writeUTF(itemName);
        packet.writeByte(slot);
        packet.writeByte(count);
        packet.writeByte(auctionFlag);
        packet.writeInt(price);
        packet.writeByte(priceType);
        packet.writeByte(duration);
        NetworkClient.queuePacket(packet);
    }

    public static void requestDetail(int id) {
        PacketWriter packet;
        (packet = PacketWriter.obtain((short) 126)).writeInt(id);
        NetworkClient.queuePacket(packet);
    }

    /**
     * Emptying and nulling each list makes the next requestAuctions or requestBids go back to the
     * server.
     */
    public static void clearAuctions() {
        if (pendingAuctions != null) {
            pendingAuctions.removeAllElements();
            pendingAuctions = null;
        }
        if (auctionList != null) {
            auctionList.removeAllElements();
            auctionList = null;
        }
        if (bidList != null) {
            bidList.removeAllElements();
            bidList = null;
        }
    }
}
