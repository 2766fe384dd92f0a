package unnamed;

import java.util.Hashtable;

/**
 * Plain data record; each of the four arrays has five entries per item.
 */
public final class ItemData {

	/** 物品名称. */
	public String				title;

	/** 详细描述. */
	public String				description		= "";

	/** 等级需求. */
	public int					quality;

	/** 物品类型. */
	public byte					category;

	/** 稀有度. */
	public byte					rarity;

	/** 物品位置类型. */
	public byte					slotType;

	/** 售价. */
	public int					price;

	/** 最大堆叠数量. */
	public int					maxStack;

	/** 耐久度. */
	public byte					durability;

	/** 强化等级. */
	public byte					enhanceLevel	= -1;

	/** 数量. */
	public int					quantity;

	/** 图标名称. */
	public String				iconName		= "";

	/** 属性Map. */
	public Hashtable			attributes		= new Hashtable();

	/** 属性数值数组. */
	public int[]				statValues		= new int[ 5 ];

	/** 镶嵌宝石. */
	public Skill[]				gems			= new Skill[ 5 ];

	/** 属性类型数组. */
	public byte[]				statTypes		= new byte[ 5 ];

	/** 插槽. */
	public Skill[]				sockets			= new Skill[ 5 ];

	/** Byte of the horse record read after rarity (HorseManager.readHorse); not shown anywhere. */
	public byte					tier;
}
