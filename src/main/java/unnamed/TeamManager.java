/*
 * Keeps the client's copy of the player's team in the static five-slot teamMembers array and turns
 * server packets and popup answers into changes to it. The constructor registers the object with
 * EventBus for ten codes and stores it as instance. onMessage dispatches packets by type to
 * helpers that build, grow, shrink, reorder or dissolve the array, with slot 0 kept for the
 * leader. onResult receives popup answers and queues reply packets through NetworkClient. After a
 * change, the affected players' sprites are refreshed and UiManager event 16000 is dispatched, and
 * buildTeamDisplay turns the array into menu rows.
 */
package unnamed;

import java.io.IOException;

public final class TeamManager implements ResultListener, ResponseHandler
{
	/**
	 * Null when there is no team, otherwise five slots. addMember and onTeamCreated allocate it,
	 * and disbandTeam and leaveTeam set it back to null.
	 */
	public static Slot[] teamMembers;
	
	/**
	 * Player index of the leader. It is set from slot 0 when a team is built and set to -1 by a
	 * disband packet.
	 */
	public static int teamLeaderId;
	
	/**
	 * Stored by packet 502 and reused in the type 501 failure popups, whose cases 2 to 4 read no
	 * name from the packet.
	 */
	private String inviterName = "";
	
	/**
	 * showMallPrompt passes this object as its callback, so mall answers reach onResult.
	 */
	private static TeamManager instance;
	
	public TeamManager()
	{
		EventBus.addListener((short) 501, this);
		EventBus.addListener((short) 502, this);
		EventBus.addListener((short) 506, this);
		EventBus.addListener((short) 505, this);
		EventBus.addListener((short) 411, this);
		EventBus.addListener((short) 509, this);
		EventBus.addListener((short) -1200, this);
		EventBus.addListener((short) 105, this);
		EventBus.addListener((short) -435, this);
		EventBus.addListener((short) 220, this);
		instance = this;
	}
	
	@Override
	public final void onEvent(int event, Object param)
	{
		GoodsInfo task;
		switch (event)
		{
		case -1200:
			Integer taskId;
			// Only a task that TaskManager finds and whose tradable flag is set gets the prompt.
			// Its stackCount is the callback data that onResult case 3 hands to
			// PathNavigator.setTarget on yes.
			if ((task = TaskManager.getTask((taskId = (Integer) param).intValue())) != null && task.tradable)
			{
				UiManager.createCallbackPopup("亲，任务/Y0x00ff00" + task.name + "y/已完成"
						+ ", 是否自动寻路回去提交？", (short) 3, new Integer(task.stackCount), this, (byte) 1, -1);
			}
			break;
		case -435:
			UiManager.createPopup("您的装备都好好的，不需要修理哦！          ", 3000);
		}
	}

	@Override
	public final void onMessage(Packet message)
	{
		int playerId;
		short amount;
		Slot member;
		switch (message.type)
		{
		case 105:
			// A positive amount is the price paid, and a negative one is the unpaid price, shown
			// negated (-120 shows 120). Zero shows nothing.
			if ((amount = message.readShort()) > 0)
			{
				UiManager.createPopup("恭喜您，您的装备修理完毕！此次修复您支付了" + amount + "金钱。", 5000);
			}
			else if (amount != 0)
			{
				UiManager.createPopup("很遗憾，此次修复需支付 " + -amount + "金钱，您的金钱不足以支付修复费用。", 5000);
			}
			return;
		case 220:
			String text = message.readString();
			short replyType = message.readShort();
			byte popupType = message.readByte();
			// The packet names its own reply type. onResult case 40 obtains a packet of that type
			// and writes 1 or 0 into it.
			UiManager.createCallbackPopup(text, (short) 40, new Short(replyType), this, popupType, 120000);
			return;
		case 411:
			// 副本重置结果
			try
			{
				String resetText;
				// Codes other than these four return without a popup.
				switch (message.readShort())
				{
				case -153:
					resetText = "请先离开副本";
					break;
				case -152:
					resetText = "所有队员退出副本才能重置";
					break;
				case -151:
					resetText = "只有队长才能重置副本";
					break;
				case 0:
					resetText = "副本已重置";
					break;
				default:
					return;
				}
				UiManager.openSimplePopup(resetText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		case 501:
			try
			{
				// 使 IOException 的 catch 合法
				if (false)
				{
					throw (IOException) null;
				}
				// Only result 1 changes state, by building the team from the rest of the packet.
				// Results 5 and 6 read a player name after the code.
				switch (message.readByte())
				{
				case 0:
					UiManager.createPopup("组队失败，请检查网络状况并重试！", 3000);
					break;
				case 1:
					onTeamCreated(message);
					break;
				case 2:
					UiManager.createPopup("/Y0x00ff00" + inviterName + "y/已离线，您加入队伍的行为失败。", 3000);
					break;
				case 3:
					UiManager.createPopup("/Y0x00ff00" + inviterName + "y/的队伍已经满，您加入队伍的行为失败。", 3000);
					break;
				case 4:
					UiManager.createPopup("/Y0x00ff00" + inviterName + "y/已加入其他队伍，您加入队伍的行为失败。", 3000);
					break;
				case 5:
					UiManager.createPopup("/Y0x00ff00" + message.readString() + "y/已加入您的队伍", 3000);
					break;
				case 6:
					UiManager.createPopup("/Y0x00ff00" + message.readString() + "y/拒绝了您的队伍邀请", 3000);
				}
			}
			catch (IOException e)
			{
				System.out.println("TeamManager.joinedTeam()");
				e.printStackTrace();
			}
			return;
		case 505:
			// Cases 1, 3, 4 and 5 read a name after the code, and unknown codes read nothing more.
			switch (message.readByte())
			{
			case 0:
				UiManager.createPopup("目标已离线", 3000);
				break;
			case 1:
				UiManager.createPopup("/Y0x00ff00" + message.readString() + "y/已处于您的队伍", 3000);
				break;
			case 2:
				UiManager.createPopup("您无法邀请不同阵营的玩家进入队伍。", 3000);
				break;
			case 3:
				UiManager.createPopup("/Y0x00ff00" + message.readString() + "y/已将您屏蔽。", 3000);
				break;
			case 4:
				UiManager.createPopup("/Y0x00ff00" + message.readString() + "y/已加入其他队伍", 3000);
				break;
			case 5:
				UiManager.createPopup("对/Y0x00ff00" + message.readString() + "y/的组队请求尚未返回", 3000);
			}
			return;
		case 506:
			try
			{
				// 使 IOException 的 catch 合法
				if (false)
				{
					throw (IOException) null;
				}
				// 0 removes a member, 1 adds one, 2 dissolves the team and 4 moves the leader. 3
				// and unknown codes only lead to the refresh event below.
				switch (message.readByte())
				{
				case 0:
					removeMember(message);
					break;
				case 1:
					addMember(message);
					break;
				case 2:
					// The leader id is cleared even when no team exists.
					teamLeaderId = -1;
					if (teamMembers != null)
					{
						ChatPanel.addSystemMessage("您所在的队伍已解散");
						disbandTeam();
					}
					break;
				case 3:
				default:
					break;
				case 4:
					changeLeader(message);
				}
			}
			catch (IOException e)
			{
				System.out.println("TeamManager.updateTeam()");
				e.printStackTrace();
			}
			// Sent for every 506 packet that reaches this point, whether or not anything changed.
			UiManager.dispatchEvent(16000);
			return;
		case 502:
			playerId = message.readInt();
			// Saved before the popup so that later 501 failures can name this inviter. The answer
			// returns as onResult case 1, with playerId as the data.
			inviterName = message.readString();
			UiManager.createCallbackPopup("/Y0x00ff00" + inviterName + "y/邀请您加入队伍, 是否同意？", (short) 1, new Integer(playerId), this, (byte) 2,
					120000);
			return;
		case 509:
			// Member updates that arrive without a team are dropped unread.
			if (teamMembers != null)
			{
				short attribute;
				// Attribute 0 refreshes all seven fields in a fixed order. Any other value updates
				// one field of the member named next, and an unknown attribute changes nothing but
				// still reapplies.
				if ((attribute = message.readShort()) == 0)
				{
					// If the member is unknown, the remaining fields stay unread.
					if ((member = findMember(playerId = message.readInt())) != null)
					{
						member.startX = message.readInt();
						member.startY = message.readInt();
						member.width = message.readInt();
						member.height = message.readInt();
						member.kind = message.readByte();
						member.state = message.readByte();
						member.flags = message.readByte();
						applyMemberInfo(member, playerId);
					}
				}
				else
				{
					if ((member = findMember(playerId = message.readInt())) == null)
					{
						return;
					}
					switch (attribute)
					{
					case 1:
						member.state = message.readByte();
						break;
					case 10:
						member.startX = message.readInt();
						break;
					case 12:
						member.startY = message.readInt();
						break;
					case 90:
						member.width = message.readInt();
						break;
					case 92:
						member.height = message.readInt();
						break;
					case 154:
						member.kind = message.readByte();
					}
					applyMemberInfo(member, playerId);
				}
				UiManager.dispatchEvent(16000);
			}
			return;
		}
	}

	/**
	 * 将队伍成员信息应用到渲染对象上
	 * 
	 * @param member 队伍成员信息
	 * @param playerId 玩家ID
	 */
	private static void applyMemberInfo(Slot member, int playerId)
	{
		// Copies startX to hp, startY to level, width to maxHp, height to maxMp, kind to rank and
		// state to subIndex. flags stays only in the Slot, and nothing happens when the sprite
		// isn't loaded.
		Player caster;
		if ((caster = (Player) SpriteManager.getSprite(playerId)) == null)
		{
			return;
		}
		caster.hp = member.startX;
		caster.setLevel(member.startY);
		caster.maxHp = member.width;
		caster.maxMp = member.height;
		caster.rank = member.kind;
		caster.subIndex = member.state;
	}

	/**
	 * 查找队伍成员
	 * 
	 * @param index 玩家索引
	 * @return 玩家信息，不存在返回null
	 */
	public static Slot findMember(int index)
	{
		if (teamMembers == null)
		{
			return null;
		}

		// Linear scan that skips empty slots, so the first matching index wins.
		for (int i = 0; i < teamMembers.length; i++)
		{
			if (teamMembers[i] != null && teamMembers[i].index == index)
			{
				return teamMembers[i];
			}
		}
		return null;
	}

	public static boolean isMember(int id)
	{
		if (teamMembers == null)
		{
			return false;
		}
		for (int i = 0; i < teamMembers.length; i++)
		{
			Slot member;
			if ((member = teamMembers[i]) != null && member.index == id)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 更换队长
	 */
	private void changeLeader(Packet msg)
	{
		int newLeaderId;
		// teamLeaderId takes the new id before any check, so it is updated even for a negative id
		// or when there is no team.
		teamLeaderId = newLeaderId = msg.readInt();
		if (newLeaderId < 0 || teamMembers == null)
		{
			return;
		}

		// 交换队长位置
		if (teamMembers[0] != null)
		{
			Slot newLeader = null;
			for (int i = 0; i < teamMembers.length; i++)
			{
				if (teamMembers[i] != null && teamMembers[i].index == newLeaderId)
				{
					newLeader = teamMembers[i];
					teamMembers[i] = teamMembers[0];
					refreshPlayer(teamMembers[i].index);
					break;
				}
			}
			if (newLeader != null)
			{
				if (newLeader.index == GameState.instance.objectId)
				{
					ChatPanel.addSystemMessage("您被/Y0x00ff00" + teamMembers[0].title + "y/提升成为了队长！");
				}
				else if (teamMembers[0].index == GameState.instance.objectId)
				{
					ChatPanel.addSystemMessage("/Y0x00ff00" + newLeader.title + "y/已被您提升为了队长");
				}
				else
				{
					ChatPanel.addSystemMessage("您所在队伍的队长变更为/Y0x00ff00" + newLeader.title + "y/");
				}
				teamMembers[0] = newLeader;
			}
			else
			{
				// A leader id that is not in the team, or an empty slot 0, drops the whole local
				// team.
				disbandTeam();
			}
		}
		else
		{
			disbandTeam();
		}

		// The old leader was refreshed inside the loop, and here the new leader is refreshed.
		refreshPlayer(newLeaderId);
		UiManager.dispatchEvent(16000);
	}

	/**
	 * 移除队员（或者离开队伍）
	 */
	private void removeMember(Packet msg)
	{
		int memberId;
		if (teamMembers == null)
		{
			return;
		}
		if ((memberId = msg.readInt()) < 0)
		{
			return;
		}

		// 离开队伍
		if (memberId == GameState.instance.objectId)
		{
			disbandTeam();
			return;
		}

		// 移除队员
		for (int i = 0; i < 5; i++)
		{
			if (teamMembers[i] != null && teamMembers[i].index == memberId)
			{
				ChatPanel.addSystemMessage("/Y0x00ff00" + teamMembers[i].title + "y/离开队伍！");
				// Later entries shift down one place and the last slot is cleared, keeping members
				// packed. Removing B from [A,B,C,null,null] gives [A,C,null,null,null].
				for (int j = i; j < teamMembers.length; ++j)
				{
					if (j + 1 == teamMembers.length)
					{
						teamMembers[j] = null;
						refreshPlayer(memberId);
						return;
					}
					teamMembers[j] = teamMembers[j + 1];
				}
				refreshPlayer(memberId);
				return;
			}
		}
		// A member that isn't found still has its sprite refreshed.
		refreshPlayer(memberId);
	}

	/**
	 * 刷新玩家队伍状态显示
	 * 
	 * @param id 玩家ID
	 */
	private static void refreshPlayer(int id)
	{
		GameObjectView unit;
		if ((unit = SpriteManager.getSprite(id)) != null)
		{
			unit.update2();
		}
	}

	/**
	 * 解散队伍
	 */
	private static void disbandTeam()
	{
		if (teamMembers != null)
		{
			for (int i = 0; i < teamMembers.length; i++)
			{
				if (teamMembers[i] != null)
				{
					// The index is set to -1 before update2 runs, so lookups by the old id during
					// that update no longer match this slot.
					int memberId = teamMembers[i].index;
					teamMembers[i].index = -1;
					GameObjectView unit;
					if ((unit = SpriteManager.getSprite(memberId)) != null)
					{
						unit.update2();
					}
				}
			}
		}
		teamMembers = null;
	}

	/**
	 * 添加队员
	 */
	private void addMember(Packet msg)
	{
		int memberId;
		String memberName;

		// 初始化队伍（如果第一次加入）
		if (teamMembers == null)
		{
			teamMembers = new Slot[5];
			memberId = msg.readInt();
			memberName = msg.readString();
			teamMembers[0] = createMember(memberId, memberName);
			teamLeaderId = memberId;
		}
		else
		{
			memberId = msg.readInt();
			memberName = msg.readString();
		}

		// 读取新成员信息
		if ((memberId = msg.readInt()) < 0)
		{
			return;
		}

		// 检查是否已在队伍中
		if (findMember(memberId) != null)
		{
			return;
		}

		// 添加到空位
		memberName = msg.readString();
		// Slot 0 belongs to the leader, so the first free slot from 1 on is used. If all four are
		// taken, the member is not added.
		for (int i = 1; i < teamMembers.length; i++)
		{
			if (teamMembers[i] != null)
			{
				continue;
			}

			teamMembers[i] = createMember(memberId, memberName);
			refreshPlayer(memberId);
			// No chat line is shown when the local player is the one joining.
			if (teamMembers[i].index != GameState.instance.objectId)
			{
				ChatPanel.addSystemMessage("/Y0x00ff00" + teamMembers[i].title + "y/已加入您的队伍");
				return;
			}
			break;
		}
	}

	public static void requestTeam()
	{
		// 检查目标有效性
		if (GameState.selectedTarget == null)
		{
			UiManager.createPopup("请选择邀请组队目标玩家", -1);
			return;
		}
		if (GameState.selectedTarget.layer != 1)
		{
			UiManager.createPopup("组队目标只能是玩家", -1);
			return;
		}
		if (GameController.isBusy())
		{
			UiManager.createPopup("离线状态下，无法发起组队", -1);
			return;
		}

		// 发送邀请
		sendInvite(GameState.selectedTarget.objectId, "");
	}

	public static void sendInvite(int playerId, String playerName)
	{
		// 不能邀请自己
		if (playerId == GameState.instance.objectId || playerName.equals(GameState.instance.name))
		{
			UiManager.createPopup("不能邀请自己组队", 3000);
			return;
		}

		// 已有队伍，检查队长权限
		if (teamMembers != null)
		{
			// Only the player matching teamLeaderId may invite, unless slot 0 is empty.
			if (teamMembers[0] != null && teamLeaderId != GameState.instance.objectId)
			{
				UiManager.createPopup("您不是队长，只有队长才可以邀请其他玩家", 3000);
				return;
			}

			// 检查队伍是否已满
			byte memberCount;
			if (teamMembers == null)
			{
				memberCount = 0;
			}
			else
			{
				int count = 0;
				for (int i = 0; i < teamMembers.length; i++)
				{
					if (teamMembers[i] != null)
					{
						count++;
					}
				}
				memberCount = (byte) count;
			}
			if (memberCount >= 5)
			{
				UiManager.createPopup("您的队伍已满，无法邀请更多玩家", 3000);
				return;
			}
		}

		// 发送邀请包
		PacketWriter packet;
		(packet = PacketWriter.obtain((short) 500)).writeInt(playerId);
		// Type 500 carries the target id, and the name is written only when the id is negative.
		if (playerId < 0)
		{
			packet.writeUTF(playerName);
		}
		NetworkClient.queuePacket(packet);
	}

	/**
	 * 处理队伍创建
	 */
	private void onTeamCreated(Packet msg)
	{
		// 读取队长信息
		Slot member;
		// Layout: leader id and name, a member-count byte, then for each member an id followed by
		// a name only when that id is positive and not yet placed.
		int leaderId = msg.readInt();
		member = createMember(leaderId, msg.readString());
		refreshPlayer(leaderId);

		// 读取成员数量
		byte count;
		// A count of zero or less returns before teamMembers is touched.
		if ((count = msg.readByte()) <= 0)
		{
			UiManager.createPopup("组队失败，没有队员！", 3000);
			return;
		}

		// 初始化队伍
		teamMembers = new Slot[5];
		if (member != null)
		{
			teamMembers[0] = member;
		}

		// 读取其他成员
		int slot = 1;
		for (int i = 0; i < count; i++)
		{
			int memberId;
			if ((memberId = msg.readInt()) > 0
					&& findMember(memberId) == null)
			{
				String memberName = msg.readString();
				refreshPlayer(memberId);
				// Members beyond the fifth slot are read but dropped. slot advances only when a
				// member is placed.
				if ((member = createMember(memberId, memberName)) != null
						&& slot < teamMembers.length)
				{
					teamMembers[slot] = member;
					slot++;
				}
			}
		}

		// 设置队长并通知服务器
		teamLeaderId = teamMembers[0].index;
		PacketWriter packet;
		NetworkClient.queuePacket(packet = PacketWriter.obtain((short) 510));
		ChatPanel.addSystemMessage("组队成功!可以到/Y0x00ff00队伍管理y/菜单查看队伍信息。");
		UiManager.dispatchEvent(16000);
	}

	/**
	 * 创建PlayerStats队员对象
	 */
	private static Slot createMember(int id, String name)
	{
		Slot member;
		(member = new Slot()).index = id;
		member.title = name;
		return member;
	}

	@Override
	public final void onResult(boolean result, int handlerId, Object data)
	{
		// handlerId is the short given when the popup was created: 40 comes from packet 220, 15
		// from showMallPrompt, 3 from the finished-task prompt and 1 from an invite. data is the
		// object passed with it.
		switch (handlerId)
		{
		case 40:
			PacketWriter replyPacket;
			(replyPacket = PacketWriter.obtain(((Short) data).shortValue()))
					.writeByte(result ? 1 : 0);
			NetworkClient.queuePacket(replyPacket);
			break;
		case 15:
			if (result)
			{
				try
				{
					UiManager.openMall();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		case 3:
			if (result)
			{
				Integer targetId;
				PathNavigator.setTarget((targetId = (Integer) data)
						.intValue());
			}
			break;
		case 1:
			Integer inviterId;
			PacketWriter answerPacket;
			(answerPacket = PacketWriter.obtain((short) 503))
					.writeInt((inviterId = (Integer) data).intValue());
			answerPacket.writeByte(result ? 1 : 0);
			NetworkClient.queuePacket(answerPacket);
		}
	}

	/**
	 * 离开队伍并通知服务器
	 */
	public static boolean leaveTeam()
	{
		if (teamMembers == null)
		{
			return false;
		}

		teamMembers = null;
		PacketWriter packet;
		(packet = PacketWriter.obtain((short) 504)).writeByte(0);
		// The packet holds a zero byte followed by the leader's id.
		packet.writeInt(teamLeaderId);
		NetworkClient.queuePacket(packet);
		return true;
	}

	public static MenuItem[] buildTeamDisplay()
	{
		if (teamMembers == null)
		{
			return null;
		}

		MenuItem[] rows = new MenuItem[5];
		int count = 0;

		for (int i = 0; i < 5; i++)
		{
			MenuItem row;
			(row = new MenuItem()).initCells(5);
			Slot member;
			if ((member = teamMembers[i]) != null)
			{
				row.id = member.index;
				byte level;
				byte flags;
				byte profession;
				// For the local player the values come from GameState. Other members use the Slot
				// fields that 509 packets fill.
				if (member.index == GameState.instance.objectId)
				{
					level = (byte) GameState.instance.rank;
					flags = GameState.instance.typeIndex;
					profession = ((GameState) (GameState.instance)).subIndex;
				}
				else
				{
					level = member.kind;
					flags = member.flags;
					profession = member.state;
				}
				int iconOffset = 0;
				if (member.index != teamLeaderId)
				{
					iconOffset = 1;
				}
				// TextLayout's Z tag reads two digits of type+10 and then frame+10. The leader
				// gets frame 18 and others 19, so with hudOffsetX 2 the leader's cell is /Z1228z/.
				row.setCell(0, "/Z" + (GameResources.hudOffsetX + 10) + (iconOffset + 18 + 10) + "z/");
				row.setCell(1, member.title);
				iconOffset = 0;
				if (flags == 0)
				{
					iconOffset = 1;
				}
				// Frame 32 when flags is 0, 31 otherwise.
				row.setCell(2, "/Z" + (GameResources.hudOffsetX + 10) + (iconOffset + 31 + 10) + "z/");
				// Platform 10 takes the icon from HudRenderer on the hudOffsetX sheet. Other
				// platforms map the profession through EquipB on the hudOffsetY sheet.
				if (GameConfig.platform == 10)
				{
					row.setCell(3, "/Z" + (GameResources.hudOffsetX + 10)
							+ (HudRenderer.getIconIndex(profession) + 10) + "z/");
				}
				else
				{
					row.setCell(3, "/Z" + (GameResources.hudOffsetY + 10)
							+ (EquipB.mapProfession(profession) + 10) + "z/");
				}
				row.setCell(4, level + "级");
				rows[count] = row;
				count++;
			}
		}
		// Rows are compacted to the member count, so a team with no members gives an empty array,
		// while no team gives null.
		MenuItem[] result = new MenuItem[count];
		int index = 0;
		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null)
			{
				result[index] = new MenuItem();
				result[index] = rows[i];
				index++;
			}
		}
		return result;
	}

	public static void requestTeamList()
	{
		PacketWriter packet;
		NetworkClient.queuePacket(packet = PacketWriter.obtain((short) 410));
	}

	public static void showMallPrompt(String message, Object action)
	{
		// Handler 15 routes the answer to onResult, which opens the mall only on yes.
		UiManager.openCallbackPopup(message + "，您是否进入商城购买？ ", (short) 15, action, instance, true);
	}
}
