package unnamed;

/**
 * One row of a friend, block, spouse or recent list.
 */
public final class FriendEntry {
	
	//好友的信息
	//id
	public int id;
	//名字
	public String name;
	//列表类型，如 'F'
	public char kind;
	public byte onlineState=-1;
	public byte groupId=-1;
	public byte flags=-1;
	//1 表示不在线
	public byte status=-1;
}
