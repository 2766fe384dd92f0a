package unnamed;

public final class AuctionItem {

	public byte sellerType;

	public byte quality = -1;

	public String note = "";

	public int price;

	public int itemId = -1;

	public byte itemLevel;

	public int buyoutPrice;

	public int startPrice;

	public String seller = "";

	public int currentPrice;

	public int minBid;

	public int bidCount;

	public int highestBid;

	public String bidder = "";

	public String remainingTime;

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
