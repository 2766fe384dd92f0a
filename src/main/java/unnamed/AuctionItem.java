package unnamed;

public final class AuctionItem {

	public byte type;

	public byte quality = -1;

	public String itemName = "";

	public int iconIndex;

	public int id = -1;

	public byte itemLevel;

	public int buyoutPrice;

	public int startPrice;

	public String seller = "";

	public int currentPrice;

	public int stackCount;

	public int bidCount;

	public int sourceBag;

	public String bidder = "";

	public String remainingTime;

	// Template id and instance code of the auctioned item (sourceBag, sourceSlot: the id and code
	// GameItemManager.requestRollResult takes); end time and bidder id come with reply 127.
	public int sourceSlot;

	public int endTime;

	public int bidderId;

	/**
	 * A buyout of zero or less shows the "none" text instead of a number. Each field goes on its
	 * own line.
	 */
	public final String toString() {
		return new StringBuffer()
				.append("当前价：")
				.append(this.currentPrice)
				.append("\n一口价：")
				.append(this.buyoutPrice <= 0 ? "无" : new StringBuffer().append("")
						.append(this.buyoutPrice).toString())
				.append("\n拍卖者：").append(this.seller).append("\n当前竞标者：")
				.append(this.bidder).append("\n物品等级：").append(this.itemLevel)
				.append("\n剩余时间：").append(this.remainingTime).toString();
	}
}
