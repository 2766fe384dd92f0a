/*
 * Keeps the client's task table in step with server packets and derives the task markers shown
 * over sprites. Incoming packets update tasksById, the activeTaskIds list and each Summon's accept
 * and submit id lists. Most handlers then call refreshTaskStates, which walks every sprite and
 * recomputes Summon markers and TaskGroup name visibility. Each task's state is held in the
 * quality byte of its GoodsInfo, and the send methods queue request packets. All tables are static
 * and shared, and clearAll empties them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 任务管理器 - 处理任务信息和任务相关网络消息
 */
public final class TaskManager implements ResponseHandler {
	/**
	 * Filled by readTask and keyed by boxed id; when an id reappears, its entry is reused and
	 * updated in place.
	 */
	public static Hashtable tasksById = new Hashtable();
	/**
	 * Holds task details from message 1141, kept apart from tasksById so that showTaskById can
	 * reopen them without a new request.
	 */
	private static Hashtable tasksByIdIndex = new Hashtable();
	/**
	 * Ids treated as accepted by the selection views; null means none yet, and removeId turns null
	 * into an empty array.
	 */
	public static int[] activeTaskIds = null;
	private static byte stateFlag;
	
	/**
	 * The constructor only subscribes; the tables are static, so every instance shares them.
	 */
	public TaskManager() {
		EventBus.addListener((short) 82, this);
		EventBus.addListener((short) 84, this);
		EventBus.addListener((short) 85, this);
		EventBus.addListener((short) 87, this);
		EventBus.addListener((short) 95, this);
		EventBus.addListener((short) 89, this);
		EventBus.addListener((short) 72, this);
		EventBus.addListener((short) 71, this);
		EventBus.addListener((short) 1141, this);
		EventBus.addListener((short) -70, this);
	}
	
	public static void clearAll() {
		tasksById.clear();
		tasksByIdIndex.clear();
		activeTaskIds = null;
	}
	
	public final void onMessage(Packet msg) {
		// Cleared for type 82 and for unhandled types; every other handled type ends with
		// refreshTaskStates.
		boolean requiresRefresh = true;

		switch (msg.type) {
			case 82 -> {
				byte count = msg.readByte();
				for (byte i = 0; i < count; i++)
					readTask(msg);
				requiresRefresh = false;
			}
			case 72 -> {
				int taskId = msg.readInt();
				int ownerId = msg.readInt();
				byte status = msg.readByte();
				Summon slot = (Summon) SpriteManager.findSpriteByX(ownerId);
				if (slot != null) {
					Object taskObj = tasksById.get(new Integer(taskId));
					if (taskObj == null) {
						// For an unknown task only status -126 is recorded, as an accept id on the
						// owner; the break leaves the switch, but the refresh at the end still
						// runs.
						if (status == -126 && !containsId(taskId, slot.acceptTaskIds)) {
							slot.acceptTaskIds = appendId(slot.acceptTaskIds, taskId);
						}
						break;
					}
					GoodsInfo task = (GoodsInfo) taskObj;
					task.quality = status;
					// Status -127 drops the task from the table and from the owner's accept list;
					// any other status makes sure the id is listed once.
					if (task.quality == -127) {
						tasksById.remove(new Integer(taskId));
						slot.acceptTaskIds = removeId(slot.acceptTaskIds, taskId);
					} else if (!containsId(taskId, slot.acceptTaskIds)) {
						slot.acceptTaskIds = appendId(slot.acceptTaskIds, taskId);
					}
					refreshTaskStates();
				}
			}
			case 84 -> {
				int slotId = msg.readInt();
				byte status = msg.readByte();
				
				// Status 0 only posts -1091 with the raw id. Otherwise a known task at -126 moves
				// to -125, its id is appended to activeTaskIds and -1090 is posted; an unknown id
				// changes nothing.
				if (status != 0) {
					Object taskObj = tasksById.get(new Integer(slotId));
					if (taskObj != null) {
						GoodsInfo task = (GoodsInfo) taskObj;
						if (task.quality == -126)
							task.quality = -125;
						activeTaskIds = appendId(activeTaskIds, slotId);
						EventBus.postEvent((short) -1090, new Integer(task.id));
					}
				} else {
					EventBus.postEvent((short) -1091, new Integer(slotId));
				}
			}
			case 71 -> handleTaskList(msg);
			case 87 -> handleTaskResult(msg);
			case 95 -> handleTaskRemovals(msg);
			case 89 -> stateFlag = msg.readByte();
			case 85 -> {
				try {
					// All four fields are read before the lookup, so an unknown task still
					// consumes its bytes.
					int taskId = msg.readInt();
					byte status = msg.readByte();
					int npcId = msg.readInt();
					byte hasScript = msg.readByte();
					
					GoodsInfo task = getTask(taskId);
					if (task == null) break;
					
					task.applyAttributeUpdate(status, npcId, hasScript);
					// The fourth byte overrides quality: -123 marks completion with an event and a
					// chat line, and -121 marks failure. Any other value moves a task left at -123
					// back to -125.
					if (hasScript == -123) {
						task.quality = -123;
						EventBus.postEvent((short) -1200, new Integer(task.id));
						String statusText = 
								"任务" + "/Y0x00ff00" + task.name + 
								"y/" + "已完成！";
						ChatPanel.addSystemMessage(statusText);
					} else if (hasScript == -121) {
						task.quality = hasScript;
						ChatPanel.addSystemMessage("任务["+task.name+"]失败！");
					} else if (task.quality == -123) {
						task.quality = -125;
					}
				} catch (Exception ex) {
					// malformed update: skip it
				}
			}
			case 1141 -> handleTaskMessage(msg);
			
			default ->requiresRefresh = false;
		}
		
		if (requiresRefresh) {
			refreshTaskStates();
		}
	}
	
	private static void showTaskUpdate(GoodsInfo task) {
		QuestPanel panel = null;
		// On platforms other than 10 and 0, a null panel is passed to addWindow.
		if (GameConfig.platform == 10 || GameConfig.platform == 0) {
			panel = new QuestPanel(task);
		}
		UiManager.addWindow(panel);
	}
	
	private static void readTaskEffects(Packet msg, GoodsInfo task) {
		// A count of zero or less leaves effects from an earlier read in place; the same holds for
		// attributes below.
		byte effectCount = msg.readByte();
		if (effectCount > 0) {
			task.effects = new TextEntry[effectCount];
			for (byte i = 0; i < effectCount; i++) {
				TextEntry effect = new TextEntry();
				effect.value = msg.readInt();
				effect.text = msg.readString();
				task.effects[i] = effect;
			}
		}
	}
	
	private static void readTaskAttributes(Packet msg, GoodsInfo task) {
		byte attrCount = msg.readByte();
		if (attrCount > 0) {
			task.attributes = new PhraseItem[attrCount];
			for (byte i = 0; i < attrCount; i++) {
				PhraseItem attr = new PhraseItem();
				attr.kind = msg.readByte();
				attr.level = msg.readInt();
				attr.hp = msg.readInt();
				attr.maxHp = msg.readInt();
				attr.name = msg.readString();
				attr.tag = msg.readString();
				task.attributes[i] = attr;
			}
		}
	}

	/**
	 * Each record is an owner id followed by two id lists. Received ids are appended to the
	 * owner's lists rather than replacing them, and an empty list keeps the old array.
	 */
	private void handleTaskList(Packet msg) {
		byte taskCount = msg.readByte();
		for (byte i = 0; i < taskCount; i++) {
			int ownerId = msg.readInt();
			Summon slot = (Summon) SpriteManager.findSpriteByX(ownerId);
			// the id lists are always consumed, even for an owner that is not loaded
			int[] acceptIds = readIdList(msg, slot, slot != null ? slot.acceptTaskIds : null);
			int[] submitIds = readIdList(msg, slot, slot != null ? slot.submitTaskIds : null);
			if (slot != null) {
				slot.acceptTaskIds = acceptIds;
				slot.submitTaskIds = submitIds;
			}
		}
		refreshTaskStates();
	}

	/**
	 * Returns existing when the length is zero. With a slot, the ids are appended after a copy of
	 * existing: {5} with 7 and 9 read gives {5, 7, 9}. Without a slot, the ids are read, discarded
	 * and null is returned.
	 */
	private static int[] readIdList(Packet msg, Summon slot, int[] existing) {
		int[] result = null;
		byte length = msg.readByte();
		if (length == 0) return existing;

		int i = 0;
		if (slot != null) {
			if (existing == null) {
				result = new int[length];
			} else {
				i = existing.length;
				result = new int[i + length];
				System.arraycopy(existing, 0, result, 0, i);
			}
		}

		for (byte j = 0; j < length; j++) {
			int id = msg.readInt();
			if (result != null) {
				result[i] = id;
				i++;
			}
		}
		return result;
	}

	private void handleTaskRemovals(Packet msg) {
		// Each record is a full task stored through readTask; any whose quality is not -122 is
		// appended to activeTaskIds, and the switch then refreshes.
		byte removeCount = msg.readByte();
		for (byte i = 0; i < removeCount; i++) {
			GoodsInfo task = readTask(msg);
			if (task != null && task.quality != -122) {
				activeTaskIds = appendId(activeTaskIds, task.id);
			}
		}
	}

	/**
	 * On result 1, tier 2 goes back to -126 and tier 3 to -122, and both stay in the map. Other
	 * tiers are removed from the map and, when the current target is a Summon, from its submit
	 * list. A result other than 1 reads nothing more.
	 */
	private void handleTaskResult(Packet msg) {
		int taskId = msg.readInt();
		byte result = msg.readByte();
		if (result == 1) {
			Object taskObj = tasksById.get(new Integer(taskId));
			if (taskObj != null) {
				GoodsInfo task = (GoodsInfo) taskObj;
				if (task.tier == 2) {
					task.quality = -126;
					activeTaskIds = removeId(activeTaskIds, taskId);
				} else if (task.tier == 3) {
					task.quality = -122;
					activeTaskIds = removeId(activeTaskIds, taskId);
				} else {
					task.quality = -122;
					tasksById.remove(new Integer(taskId));
					if (GameState.selectedTarget instanceof Summon)
						((Summon) GameState.selectedTarget).submitTaskIds = removeId(((Summon) GameState.selectedTarget).submitTaskIds, taskId);
				}
			}
			// Posted for every result 1, even when the task is unknown, and the spawn records that
			// follow must still be read.
			EventBus.postEvent((short) -1092, new Integer(taskId));

			// Each record holds two owner ids, a task id that is added to the matching Summons,
			// and a flag; flag 1 means a full task record follows.
			byte spawnCount = msg.readByte();
			for (byte i = 0; i < spawnCount; i++) {
				int ownerA = msg.readInt();
				int ownerB = msg.readInt();
				int stateValue = msg.readInt();
				updateTaskGroups(ownerA, ownerB, stateValue);
				boolean newSpawn = msg.readByte() == 1;
				if (newSpawn) {
					readTask(msg);
				}
			}
		} else {
			EventBus.postEvent((short) -1093, new Integer(taskId));
		}
	}
	
	/**
	 * Sprites on layer 2 are matched by linkedId: ownerA gains the id as an accept task and ownerB
	 * as a submit task. A sprite matching both gets both, and its marker is recomputed once.
	 */
	private static void updateTaskGroups(int ownerA, int ownerB, int stateValue) {
		Enumeration e = SpriteManager.sprites.elements();
		while (e.hasMoreElements()) {
			Drawable d = (Drawable) e.nextElement();
			if (d.layer == 2) {
				Summon slot = (Summon) d;
				boolean modified = false;
				
				if (slot.linkedId == ownerA) {
					slot.acceptTaskIds = appendId(slot.acceptTaskIds, stateValue);
					modified = true;
				}
				if (slot.linkedId == ownerB) {
					slot.submitTaskIds = appendId(slot.submitTaskIds, stateValue);
					modified = true;
				}
				if (modified) {
					updateSlotState(slot);
				}
			}
		}
	}

	/**
	 * Always returns a new array and drops every copy of targetId; null yields an empty array,
	 * e.g. {3, 5, 3} without 3 gives {5}.
	 */
	public static int[] removeId(int[] slots, int targetId) {
        if (slots == null) {
            return new int[0];
        }
        
        int newLength = 0;
        for (int i : slots) {
            if (i != targetId) newLength++;
        }
        
        int[] result = new int[newLength];
        int index = 0;
        for (int slot : slots) {
            if (slot != targetId) {
                result[index++] = slot;
            }
        }
        
        return result;
    }

	public static GoodsInfo getTask(int taskId) {
		Object taskObj = tasksById.get(new Integer(taskId));
		return (GoodsInfo) taskObj;
	}

	/**
	 * Copies into an array one longer, with the new id last; nothing here checks for duplicates.
	 */
	private static int[] appendId(int[] slots, int newSlot) {
		if (slots == null) {
			return new int[] { newSlot };
		}
		int[] newSlots = new int[slots.length + 1];
		for (int i = 0; i < slots.length; i++) {
			newSlots[i] = slots[i];
		}
		newSlots[newSlots.length - 1] = newSlot;
		return newSlots;
	}

	/**
	 * A known id reuses its stored object, so existing references see the new fields, and the task
	 * is put back in the table at the end.
	 */
	private GoodsInfo readTask(Packet msg) {
		// 第一步：读取任务基本信息
		int taskId = msg.readInt();
		GoodsInfo task = null;
		Object taskObj = tasksById.get(new Integer(taskId));
		if (taskObj != null) {
			task = (GoodsInfo) taskObj;
		} else {
			task = new GoodsInfo();
			task.id = taskId;
		}
		task.name = msg.readString();
		task.description = msg.readString();
		task.iconPath = msg.readString();
		task.effectText = msg.readString();
		task.hintText = msg.readString();
		task.price = msg.readInt();
		task.stackCount = msg.readInt();

		// 第二步：读取物品属性
		msg.readByte();
		msg.readByte();
		task.sortOrder = (short) msg.readByte();
		task.quality = msg.readByte();

		// 第三步：读取任务专属数据
		readTaskItems(msg, task);
		readTaskAttributes(msg, task);
		readTaskEffects(msg, task);

		// 第四步：读取层级/锁定状态
		byte tierByte = msg.readByte();
		// The high bit of the tier byte is a lock flag and the low seven bits are the tier, e.g.
		// 0x83 gives tier 3, locked. A clear bit leaves locked unchanged on a reused task.
		if ((tierByte & 0x80) != 0) {
			task.locked = true;
			task.tier = (byte) (tierByte & 0x7F);
		} else {
			task.tier = tierByte;
		}
		
		task.tradable = msg.readByte() == 1;
		tasksById.put(new Integer(task.id), task);
		return task;
	}
	
	public static SlotState getObjective(GoodsInfo task, int index) {
		// Indices 0 to 3 address requiredItems and 4 upward address materialItems, e.g. index 5
		// gives materialItems[1]; a negative or out-of-range index returns null.
		if (index < 0) return null;
		SlotState obj = null;
		if (index < 4) {
			if (index < task.requiredItems.length)
				obj = task.requiredItems[index];
		} else {
			if (index - 4 < task.materialItems.length)
				obj = task.materialItems[index - 4];
		}
		return obj;
	}

	private void readTaskItems(Packet msg, GoodsInfo task) {
		task.level = msg.readInt();
		task.cooldown = msg.readInt();
		byte requiredCount = msg.readByte();
		// Clearing requiredItems makes readSlots fill requiredItems on its first call and
		// materialItems on its second, so the two calls must stay in this order.
		task.requiredItems = null;
		readSlots(msg, task, requiredCount);
		byte materialCount = msg.readByte();
		readSlots(msg, task, materialCount);
	}

	private void readSlots(Packet msg, GoodsInfo task, byte count) {
		// A count of zero or less stores the shared EMPTY_ITEMS array, not null.
		SlotState[] slots = GoodsInfo.EMPTY_ITEMS;
		if (count > 0) {
			slots = new SlotState[count];
			for (byte i = 0; i < slots.length; i++) {
				SlotState slot = new SlotState();
				slot.flagA = msg.readByte();
				slot.flagB = msg.readByte();
				slot.flagC = msg.readByte();
				slot.timer = msg.readInt();
				slot.id = msg.readInt();
				slot.kind = msg.readByte();
				slots[i] = slot;
			}
		}
		if (task.requiredItems == null) {
			task.requiredItems = slots;
		} else {
			task.materialItems = slots;
		}
	}

	/**
	 * Builds a fresh task from a shorter record than readTask reads, keeps it only in
	 * tasksByIdIndex and opens it in the quest panel.
	 */
	private void handleTaskMessage(Packet msg) {
		int taskId = msg.readInt();
		GoodsInfo task = new GoodsInfo();
		task.id = taskId;
		task.name = msg.readString();
		task.hintText = msg.readString();
		readTaskItems(msg, task);
		readTaskAttributes(msg, task);
		readTaskEffects(msg, task);
		tasksByIdIndex.put(new Integer(task.id), task);
		showTaskUpdate(task);
	}

	public static void sendTaskCompleteRequest(GoodsInfo obj, int groupId) {
		PacketWriter pkt = PacketWriter.obtain((short) 86);
		pkt.writeInt(obj.id);
		pkt.writeByte(groupId);
		NetworkClient.queuePacket(pkt);
	}

	public static void sendTaskAbandonRequest(int target) {
		PacketWriter pkt = PacketWriter.obtain((short) 83);
		pkt.writeInt(target);
		NetworkClient.queuePacket(pkt);
	}

	/**
	 * The selected target must be a Summon. Submit ids are taken at quality -125 or -123, then
	 * accept ids at -126; ids missing from the table are skipped and matches are appended to the
	 * caller's vector.
	 */
	public static void collectActiveTasks(Vector tasks) {
		Summon slot = (Summon) GameState.selectedTarget;
		int[] taskList;
		GoodsInfo task;
		taskList = slot.submitTaskIds;
		if (taskList != null && taskList.length > 0) {
			for(int i = 0; i < taskList.length; i ++) {
				task = (GoodsInfo) tasksById.get(new Integer(taskList[i]));
				if (task == null) continue;
				if (task.quality != -125 && task.quality != -123) continue;
				tasks.addElement(task);
			}
		}
		taskList =  slot.acceptTaskIds;
		if (taskList != null && taskList.length > 0) {
			for(int i = 0; i < taskList.length; i ++) {
				task = (GoodsInfo) tasksById.get(new Integer(taskList[i]));
				if (task == null) continue;
				if (task.quality != -126) continue;
				tasks.addElement(task);
			}
		}
	}

	private static void refreshTaskStates() {
		Enumeration enumeration = SpriteManager.sprites.elements();
		while (enumeration.hasMoreElements()) {
			Drawable slot = (Drawable) enumeration.nextElement();
			// Layer 3 sprites are taken as TaskGroups; any Summon on another layer gets its marker
			// recomputed.
			if (slot.layer == 3) {
				updateGroupState((TaskGroup) slot);
			} else if (slot instanceof Summon) {
				updateSlotState((Summon)slot);
			}
		}
	}

	/**
	 * The name shows when the group has no frame order or when any listed task is at -125; a
	 * hidden group that is the current selection is deselected.
	 */
	public static void updateGroupState(TaskGroup group) {
		group.showName = false;
		boolean hasActiveTask = false;

		if (group.frameOrder == null) {
			group.showName = true;
			return;
		}

		for (int i = 0, length = group.frameOrder.length; i < length; i++) {
			GoodsInfo task = (GoodsInfo) tasksById.get(new Integer(group.frameOrder[i]));
			if (task != null && task.quality == -125) {
				hasActiveTask = true;
				break;
			}
		}

		if (hasActiveTask)
			group.showName = true;
		if (!group.showName && GameState.selectedTarget == group)
			GameState.selectedTarget = null;
	}

	public static void updateSlotState(Summon slot) {
		// Submit tasks are scanned first: a -123 task sets SLOT_LEVEL with icon 26 and stops,
		// while a -125 task sets SLOT_EMOTION with icon 27 and keeps scanning. Each marker is set
		// only when markerId is below its constant.
		int[] taskList = slot.submitTaskIds;
		slot.markerId = -1;
		slot.iconIndex = -1;
		if (taskList != null && taskList.length > 0) {
			for (int i = 0; i < taskList.length; i++) {
				Object obj = tasksById.get(new Integer(taskList[i]));
				if (obj == null) continue;
				GoodsInfo task = (GoodsInfo)obj;
				if (task.quality == -123) {
					if (slot.markerId < GameResources.SLOT_LEVEL) {
						slot.markerId = GameResources.SLOT_LEVEL;
						slot.iconIndex = 26;
						break;
					}
				} else if (task.quality == -125) {
					if (slot.markerId < GameResources.SLOT_EMOTION) {
						slot.markerId = GameResources.SLOT_EMOTION;
						slot.iconIndex = 27;
					}
					continue;
				}
			}
		}
		
		taskList = slot.acceptTaskIds;
		// Accept ids are scanned only when no submit marker was set, and ids already in
		// activeTaskIds are skipped. A missing task, or a -126 task whose tier is not 2 or 3, sets
		// SLOT_BOX with icon 28 and stops. A -126 task of tier 2 or 3 sets SLOT_SCROLL with icon
		// 29 and keeps scanning. A -127 task resets markerId to -1 but leaves iconIndex as it was.
		if (taskList != null && taskList.length > 0 && slot.markerId < 0) {
			Object obj;
			for (int i = 0; i < taskList.length; i++) {
				if (containsId(taskList[i], activeTaskIds)) continue;
				obj = tasksById.get(new Integer(taskList[i]));
				GoodsInfo task = (GoodsInfo)obj;
				if (task == null) {
					slot.markerId = GameResources.SLOT_BOX;
					slot.iconIndex = 28;
					break;
				}
				if (task.quality == -126) {
					if (task.tier == 3 || task.tier == 2) {
						slot.markerId = GameResources.SLOT_SCROLL;
						slot.iconIndex = 29;
					} else {
						slot.markerId = GameResources.SLOT_BOX;
						slot.iconIndex = 28;
						break;
					}
				}
				if (task.quality == -127) {
					slot.markerId = -1;
				}
			}
		}
	}

	/**
	 * Returns null when activeTaskIds is null or empty; otherwise returns tasks at -121, -125 or
	 * -123. Each is inserted before the first element that compares below it, so the array runs
	 * from greatest to least by compareTo, with ties in arrival order.
	 */
	public static GoodsInfo[] getActiveTaskArray() {
		GoodsInfo[] result = null;
		int[] taskIds = activeTaskIds;
		if (taskIds == null)
			return null;
		if (taskIds.length > 0) {
			Vector taskVector = new Vector();
			for (int i = 0; i < taskIds.length; i++) {
				Object obj = tasksById.get(new Integer(taskIds[i]));
				if (obj == null) continue;
				GoodsInfo task = (GoodsInfo) obj;
				if (task.quality != -121 && task.quality != -125 && task.quality != -123) continue;
				
				int position = taskVector.size();
				for (int j = 0; j < position; j++) {
					obj = taskVector.elementAt(j);
					GoodsInfo current = (GoodsInfo) obj;
					if (current.compareTo(task) < 0) {
						taskVector.insertElementAt(task, j);
						break;
					}
				}
				
				// An unchanged size means no smaller element was found, so the task goes at the
				// end.
				if (position == taskVector.size()) {
					taskVector.addElement(task);
				}
			}
			result = new GoodsInfo[taskVector.size()];
			taskVector.copyInto(result);
		}
		return result;
	}

	/**
	 * Each row has three cells: the sort order in angle brackets, the name, and a colored status
	 * of failed for -121, complete for -123 and unfinished for any other quality. Null or empty
	 * input returns null.
	 */
	public static MenuItem[] buildTextRows(GoodsInfo[] tasks) {
		if (tasks != null && tasks.length > 0) {
			MenuItem[] items = new MenuItem[tasks.length];
			for (int i = 0; i < tasks.length; i++) {
				MenuItem item = new MenuItem();
				item.initCells(3);
				item.setCell(0, "<" + tasks[i].sortOrder + ">");
				item.setCell(1, tasks[i].name);
				
				String status;
				byte quality = tasks[i].quality;
				switch (quality) {
					case -121:
						status = "/Y0xff0000(失败)y/";
						break;
					case -123:
						status = "/Y0x00ff00(完成)y/";
						break;
					default:
						status = "/Y0xffff00(未完)y/";
						break;
				}
				item.setCell(2, status);
				items[i] = item;
			}
			return items;
		}
		return null;
	}

	public static void completeTask(GoodsInfo task) {
	    PacketWriter packet = PacketWriter.obtain((short) 92);
	    packet.writeInt(task.id);
	    NetworkClient.queuePacket(packet);
	    // Local state changes at once without waiting for a reply: the id leaves activeTaskIds,
	    // the task goes back to -126 and markers are recomputed.
	    activeTaskIds = removeId(activeTaskIds, task.id);
	    task.quality = -126;
	    refreshTaskStates();
	}

	private static boolean containsId(int value, int[] items) {
		if (items == null) {
			return false;
		}
		
		for(int i = 0; i < items.length; i ++) {
			final int item = items[i];
			if (item == value) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only event -70 is handled, showing a path-not-found message when a GameState instance
	 * exists.
	 */
	public final void onEvent(int eventType, Object data) {
		switch (eventType) {
			case -70:
				if (GameState.instance != null) {
					((GameState) GameState.instance).messageSink.showMessage("找不到路径");
				}
				break;
		}
	}

	public static void showTaskById(int taskId) {
		// Cached details open at once; otherwise request 1140 is queued with the id, and
		// handleTaskMessage caches and shows the details when a 1141 message arrives.
		Object taskObj = tasksByIdIndex.get(new Integer(taskId));
		GoodsInfo task = (GoodsInfo) taskObj;
		if (task != null) {
			showTaskUpdate(task);
		} else {
			PacketWriter packet = PacketWriter.obtain((short) 1140);
			packet.writeInt(taskId);
			NetworkClient.queuePacket(packet);
		}
	}

}
