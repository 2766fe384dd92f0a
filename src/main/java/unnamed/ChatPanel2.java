/*
 * Shows a tabbed chat log built from the per-channel message vectors in ChatRoomStore, lets the
 * player select a line by keys or touch, and runs actions on that line through a popup menu whose
 * action codes come back into onKey. onEnter registers four event listeners and builds the tab
 * menu, and onExit removes the same four. handleTouch switches tabs or stores a tap that
 * paintScreen resolves against the drawn lines. The chat input form is a native form:
 * commandAction handles its commands and tracks which insert picker is open in mode, applyPending
 * copies the pick back into the form, and the send command validates and sends through
 * ChatRoomStore.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChatPanel2 extends UiScreen implements ResultListener, ResponseHandler, CommandListener {
	/**
	 * Which picker is open over the input form: 0 none (browsing the log), 1 emotes, 2 items, 3
	 * tasks, 5 quick phrases; commandAction sets it and applyPending, back and send reset it to 0.
	 */
	private byte mode;
	private int startX;
	private int drawY;
	private int width;
	/**
	 * Y of the first message; paintScreen shifts it by the selected line's height to keep the
	 * selection on screen.
	 */
	private int scrollY;
	/**
	 * Index into the current channel's message vector; onUpdate clamps it to 0..size-1.
	 */
	private int selectedIndex;
	/**
	 * Static, so the tab menu reopens on the index saved from tabMenu.index when the panel closes.
	 */
	private static byte lastChatType = 0;
	/**
	 * -1 nothing attached, 0 an item, 1 a task; only one attachment is allowed per message, and
	 * the value is passed unchanged to sendChatTo.
	 */
	private byte pendingInsertType = -1;
	public byte refreshFlag = 0;
	private String[] tabNames = new String[]{"综合", "世界", "阵营", "帮派", "地区", "队伍", "私聊", "系统"};
	/**
	 * Parallel to tabNames; handleTouch uses each value as the top of that tab's 90x30 hit
	 * rectangle at x 27.
	 */
	private int[] tabX = new int[]{25, 63, 98, 134, 169, 206, 243, 278};
	private DialogWindow tabMenu;
	private ScreenLifecycle currentPanel;
	private ItemPickerDialog insertItemPanel;
	private TaskListScreen insertTaskPanel;
	private ChatForm inputPanel;
	/**
	 * Static, so the chosen tab survives reopening; getChannelType and openInput both read it.
	 */
	private static byte selectedTab;
	/**
	 * Pending tap position, -1 when none; paintScreen consumes it on the next frame.
	 */
	private int touchX;
	private int touchY;

	public final void onExit() {
		// Must mirror the four registrations in onEnter, or the bus keeps calling this closed
		// panel.
		EventBus.removeListener((short)-310, this);
		EventBus.removeListener((short)-303, this);
		EventBus.removeListener((short)-301, this);
		EventBus.removeListener((short)-304, this);
		GameState.instance.resume();
	}

	public final void onEnter() {
		EventBus.addListener((short)-310, this);
		EventBus.addListener((short)-303, this);
		EventBus.addListener((short)-301, this);
		EventBus.addListener((short)-304, this);
		// One frame id per tab, in the same order as tabNames.
		byte[] tabIds = new byte[]{DialogWindow.FRAME_28, DialogWindow.FRAME_29, DialogWindow.FRAME_30, DialogWindow.FRAME_31,
				DialogWindow.FRAME_32, DialogWindow.FRAME_33, DialogWindow.FRAME_34, DialogWindow.FRAME_35};
		this.tabMenu = new DialogWindow(tabIds, lastChatType, "", this);
		// The message column starts 110 pixels right of the margin and is 120 narrower than the
		// content area.
		this.startX = GraphicUtil.marginX + 110;
		this.drawY = this.scrollY = GraphicUtil.marginY - 30;
		this.width = GraphicUtil.contentWidth - 120;
	}

	/**
	 * Menu action codes 1130-1270 are handled first, then picker cancel/confirm codes; anything
	 * left opens the menu on 29000 and toggles the tab button label when below 10000. The
	 * selection and its params are read once, before any action runs.
	 */
	public final void onKey(int code) {
		ChatMessage2 selected = this.getSelectedItem();
		int[] params = this.parseParams();
		int handled;
		switch(code) {
			// Whisper: the form is bound to the sender's title and id instead of a channel
			// chooser.
			case 1130:
				if(selected != null) {
					this.openInput(false, selected.title, selected.id);
				}

				handled = 1;
				break;
			case 1140:
				this.openChatInput();
				handled = 1;
				break;
			case 1150:
				if(selected != null) {
					PlayerViewScreen.playerId = selected.id;
					UiManager.openUI("UIViewPlayer");
				}

				handled = 1;
				break;
			case 1160:
				if(selected != null) {
					TeamManager.sendInvite(-1, selected.title);
				}

				handled = 1;
				break;
			case 1170:
				if(selected != null) {
					FriendList.sendAddByName(selected.title, 'F');
				}

				handled = 1;
				break;
			case 1180:
				MailScreen mail;
				(mail = new MailScreen()).autoReturn = (byte)1;
				UiManager.addWindow(mail);
				mail.mode = (byte)2;
				String receiver = "";
				if(this.getSelectedItem() != null) {
					receiver = this.getSelectedItem().title;
				}

				mail.showComposeForm(receiver);
				handled = 1;
				break;
			case 1190:
				if(selected != null) {
					FriendList.sendAddByName(selected.title, 'B');
				}

				handled = 1;
				break;
			case 1200:
				UiManager.addWindow(new ChatSettingsScreen());
				// Dropping the form makes the next openInput build a fresh one.
				this.inputPanel = null;
				handled = 1;
				break;
			case 1220:
				boolean found = false;
				Vector messages = ChatRoomStore.messageLists[this.getChannelType()];

				for(int i = 0; i < messages.size(); ++i) {
					if((selected = this.getSelectedItem()) != null) {
						// The selected message's detail is saved as a recent quick phrase; without
						// a selection a popup says nothing is selected.
						QuickSpeechScreen.addRecentPhrase(selected.detail);
						found = true;
						break;
					}
				}

				if(!found) {
					UiManager.openSimplePopup("您未选中信息");
				}

				handled = 1;
				break;
			case 1260:
				if(params.length >= 3) {
					ChatRoomStore.sendSlotChange(params[3], params[1], (byte)params[2]);
				}

				handled = 1;
				break;
			case 1270:
				if(params.length > 1) {
					// Reached when the message's first param is 1 (see openActionMenu); params[1]
					// is the task id.
					TaskManager.showTaskById(params[1]);
					QuestPanel.activePanel = this;
				}

				handled = 1;
				break;
			default:
				handled = 0;
		}

		if(handled == 0) {
			switch(code) {
				// Cancel: closes the picker for the current mode and returns to the input form
				// without inserting anything.
				case 7000:
				case 26000:
					switch(this.mode) {
						case 2:
							if(this.insertItemPanel != null) {
								UiManager.closeWindow(this.insertItemPanel);
							}
							break;
						case 3:
							if(this.insertTaskPanel != null) {
								UiManager.closeWindow(this.insertTaskPanel);
							}
							break;
						default:
							UiManager.closeWindow(this.currentPanel);
					}

					showDisplayable(this.inputPanel);
					handled = 1;
					break;
				case 8000:
					this.applyPending();
					handled = 1;
					break;
				// Confirm: inserts the pick first, then closes the picker that matches the mode.
				case 25000:
				case 27000:
					this.applyPending();
					switch(this.mode) {
						case 2:
							if(this.insertItemPanel != null) {
								UiManager.closeWindow(this.insertItemPanel);
							}
							break;
						case 3:
							if(this.insertTaskPanel != null) {
								UiManager.closeWindow(this.insertTaskPanel);
							}
							break;
						default:
							UiManager.closeWindow(this.currentPanel);
					}

					handled = 1;
					break;
				default:
					handled = 0;
			}

			if(handled == 0) {
				if(code == 29000) {
					this.openActionMenu();
				}

				if(code < 10000) {
					this.tabMenu.toggleButtonLabel();
				}

			}
		}
	}

	// Copies the choice from the open insert panel into the chat input form.
	private void applyPending() {
		// Emote 12, for example, appends the text "[12]".
		switch(this.mode) {
			case 1:
				String emote;
				if(this.currentPanel != null && this.currentPanel instanceof EmoteScreen) {
					EmoteScreen emotes = (EmoteScreen)this.currentPanel;
					int emoteId = emotes.selected;
					emote = "[" + emoteId + "]";
				} else {
					emote = "";
				}

				this.inputPanel.appendText(emote);
				UiManager.closeWindow(this.currentPanel);
				this.currentPanel = null;
				break;
			case 2:
				if(this.insertItemPanel != null) {
					ShortcutSlot slot = this.insertItemPanel.itemList.getSelectedItem();
					if(this.insertItemPanel != null && this.insertItemPanel.itemList != null && slot != null) {
						this.inputPanel.addItem("插入物品:", slot.text);
						// Marks an item as attached; the send command later reads the item id from
						// this still-open picker.
						this.pendingInsertType = (byte)0;
					}

					UiManager.closeWindow(this.insertItemPanel);
				}
				break;
			case 3:
				if(this.insertTaskPanel != null && this.insertTaskPanel.taskList != null) {
					// The list index also indexes the picker's tasks array.
					int taskIndex = this.insertTaskPanel.taskList.getSelectedIndex();
					GoodsInfo task;
					if((task = this.insertTaskPanel.tasks[taskIndex]) != null) {
						this.inputPanel.addItem("插入任务:", task.name);
						this.pendingInsertType = (byte)1;
						UiManager.closeWindow(this.insertTaskPanel);
					}
				}
				break;
			case 5:
				QuickSpeechScreen quick;
				if(this.currentPanel instanceof QuickSpeechScreen && (quick = (QuickSpeechScreen)this.currentPanel) != null && quick.phraseList.getSelectedItem() != null) {
					this.inputPanel.appendText(quick.phraseList.getSelectedItem().label);
					UiManager.closeWindow(this.currentPanel);
				}
		}

		// Runs for every mode, so the form returns even when nothing was picked.
		showDisplayable(this.inputPanel);
		this.mode = (byte)0;
	}

	/**
	 * With pickChannel the form gets a channel chooser preset from the tab; otherwise it is a
	 * private form fixed to targetName and targetId.
	 */
	public final void openInput(boolean pickChannel, String targetName, int targetId) {
		if(pickChannel) {
			this.inputPanel = new ChatForm("聊天输入", "", (byte)0);
			ChoiceGroup channels = this.inputPanel.channelGroup;
			byte channel;
			switch(selectedTab) {
				// The combined tab reuses the selected message's type as the channel unless it is
				// 5 or 6, else it falls back to 1.
				case 0:
					ChatMessage2 message;
					if((message = this.getSelectedItem()) != null && message.type != 6 && message.type != 5) {
						channel = (byte)message.type;
					} else {
						channel = (byte)1;
					}
					break;
				// Tabs 1-5 select chooser indices 4, 3, 2, 1, 0, the same numbers getChannelType
				// gives for those tabs, so the chooser index equals the store index.
				case 1:
					channel = (byte)4;
					break;
				case 2:
					channel = (byte)3;
					break;
				case 3:
					channel = (byte)2;
					break;
				case 4:
					channel = (byte)1;
					break;
				case 5:
					channel = (byte)0;
					break;
				default:
					channel = (byte)0;
			}

			channels.setSelectedIndex(channel, true);
		} else {
			this.inputPanel = new ChatForm("聊天输入", "", targetName, targetId);
		}

		// Routes the form's commands to commandAction.
		this.inputPanel.setCommandListener(this);
		showDisplayable(this.inputPanel);
	}

	/**
	 * Draws the tab labels, then in mode 0 the current channel's messages from scrollY downward,
	 * stopping once a line starts below the view.
	 */
	public final void paintScreen(Graphics g) {
		this.tabMenu.paint(g);

		int i;
		for(i = 0; i < this.tabNames.length; ++i) {
			GraphicUtil.drawOutlinedString(g, this.tabNames[i], 65, this.tabX[i], 16554754, 0, ANCHOR_CENTER);
		}

		switch(this.mode) {
			case 0:
				this.drawY = this.scrollY;
				Vector messages;
				if((messages = ChatRoomStore.messageLists[this.getChannelType()]) != null) {
					for(i = 0; i < messages.size(); ++i) {
						this.setClip(g, 0, 35, 640, 278);
						if(this.drawY > MainGameCanvas.viewHeight) {
							break;
						}

						ChatMessage2 message;
						if((message = (ChatMessage2)messages.elementAt(i)) != null) {
							String text = message.hint;
							this.setColor(g, message.level);
							int lineHeight = TextLayout.drawText(g, text, this.startX, this.drawY, this.width);
							// A tap on a line selects it; a second tap opens the action menu.
							if(this.touchX >= 0 && GraphicUtil.isPointInRect(this.touchX, this.touchY, this.startX, this.drawY, this.width, lineHeight)) {
								if(i == this.selectedIndex) {
									this.openActionMenu();
								} else {
									this.selectedIndex = i;
								}

								// Clearing the tap makes one touch act on a single line only once.
								this.touchX = -1;
								this.touchY = -1;
							}

							if(i == this.selectedIndex) {
								GraphicUtil.drawYellowFrame(g, this.startX - 8, this.drawY - 2, this.width + 16, lineHeight + 4);
								// The list moves one line height per frame: a line height of 20
								// with drawY 300 and contentHeight 310 ends at 320 past the
								// bottom, so scrollY drops by 20. A line starting above y 40 moves
								// it down the same way.
								if(this.drawY + lineHeight > GraphicUtil.contentHeight) {
									this.scrollY -= lineHeight;
								}

								if(this.drawY < 40) {
									this.scrollY += lineHeight;
								}
							}

							// A 4-pixel gap separates lines.
							this.drawY += lineHeight + 4;
						}
					}

					this.setClip(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
					// Icon kind 1 is drawn when lines run past the bottom, kind 0 when the list
					// has been scrolled above y 40.
					if(this.drawY > GraphicUtil.contentHeight) {
						GraphicUtil.drawStatusIcon(g, (byte)1, 0, 0, this.getWidth2() >> 1, GraphicUtil.contentHeight);
					}

					if(this.scrollY < 40) {
						GraphicUtil.drawStatusIcon(g, (byte)0, this.getWidth2() >> 1, 15, 0, 0);
					}
				}
			default:
		}
	}

	public final void onUpdate() {
		// Input 11 opens chat input in every mode.
		if(checkInput(11, true)) {
			this.openChatInput();
		}

		switch(this.mode) {
			case 0:
				this.tabMenu.update();
				// Inputs 9 and 4 open the action menu; handleTouch presses 4 when the current tab
				// is tapped again.
				if(!checkInput(9, true) && !checkInput(4, true)) {
					if(checkInput(10, true)) {
						if(this.tabMenu != null) {
							lastChatType = this.tabMenu.index;
						}

						UiManager.closeWindow(this);
					} else if(checkInput(0, true)) {
						--this.selectedIndex;
					} else if(checkInput(1, true)) {
						++this.selectedIndex;
					}
				} else {
					this.openActionMenu();
				}

				byte channelType = this.getChannelType();
				Vector messages;
				if((messages = ChatRoomStore.messageLists[channelType]) == null) {
					this.selectedIndex = 0;
					return;
				}

				int size;
				// With an empty vector this gives -1, which the next check lifts to 0.
				if(this.selectedIndex >= (size = messages.size())) {
					this.selectedIndex = size - 1;
				}

				if(this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}
				break;
			case 1:
			case 2:
			case 4:
			default:
				break;
			case 3:
				if(checkInput(10, true)) {
					this.hide();
				}
		}

	}

	/**
	 * On the private tab (store 5) with a line selected, the reply goes privately to its sender;
	 * otherwise the channel chooser is used.
	 */
	private void openChatInput() {
		String targetName = "";
		int targetId = -1;
		boolean pickChannel = true;
		ChatMessage2 message;
		if(this.getChannelType() == 5 && (message = this.getSelectedItem()) != null) {
			targetName = message.title;
			targetId = message.id;
			pickChannel = false;
		}

		this.openInput(pickChannel, targetName, targetId);
	}

	private void openActionMenu() {
		// labels and actions are parallel; the third array holds one flag per entry.
		String[] labels = new String[]{"悄悄话", "频道发言", "物品查看", "观察此人", "邀请组队", "加为好友", "发送邮件", "屏蔽此人", "聊天设置"};
		int[] actions = new int[]{1130, 1140, 1210, 1150, 1160, 1170, 1180, 1190, 1200};
		byte[] disabled;
		// The system store (6) flags every entry except chat settings.
		if(this.getChannelType() == 6) {
			disabled = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)0};
		} else {
			int[] params;
			if(this.getSelectedItem() != null && (params = this.parseParams()) != null) {
				// The first param picks what the third entry does: 0 item view (1260), 1 task view
				// (1270, relabelled), any other value flags it.
				if(params[0] == 0) {
					disabled = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
					actions[2] = 1260;
				} else if(params[0] == 1) {
					disabled = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
					actions[2] = 1270;
					labels[2] = "任务查看";
				} else {
					disabled = new byte[]{(byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
				}
			} else {
				// With no selection only channel speech and settings are left unflagged.
				disabled = new byte[]{(byte)1, (byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)0};
			}
		}

		UiManager.pushWindow(new Menu2(actions, labels, disabled, this));
		this.tabMenu.toggleButtonLabel();
	}

	// Parses the selected message's params as ints; with more than one param the last one is left at 0.
	private int[] parseParams() {
		ChatMessage2 message;
		if((message = this.getSelectedItem()) == null) {
			return null;
		} else {
			String[] raw;
			// For params {"0","17","2","9"} this returns [0,17,2,0]; a single {"5"} gives [5].
			byte count = (byte)(raw = (String[])message.value).length;
			int[] values = new int[count];

			for(int i = 0; i < count; ++i) {
				if(count > 1) {
					if(i != count - 1) {
						values[i] = Integer.parseInt(raw[i]);
					}
				} else {
					values[i] = Integer.parseInt(raw[i]);
				}
			}

			return values;
		}
	}

	/**
	 * Returns null for a missing or empty store or an index past the end; onUpdate keeps the index
	 * non-negative.
	 */
	private ChatMessage2 getSelectedItem() {
		Vector messages;
		return (messages = ChatRoomStore.messageLists[this.getChannelType()]) != null && messages.size() > 0 && this.selectedIndex < messages.size()?(ChatMessage2)messages.elementAt(this.selectedIndex):null;
	}

	// Maps the selected tab to the index of its message store.
	private byte getChannelType() {
		// Before onEnter builds the tab menu, the private store 5 is used.
		if(this.tabMenu == null) {
			return (byte)5;
		} else {
			switch(selectedTab) {
				case 0:
					return (byte)7;
				case 1:
					return (byte)4;
				case 2:
					return (byte)3;
				case 3:
					return (byte)2;
				case 4:
					return (byte)1;
				case 5:
					return (byte)0;
				case 6:
					return (byte)5;
				case 7:
					return (byte)6;
				default:
					return (byte)-1;
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if(command == this.inputPanel.insertItemCommand) {
			// Refused while an item or task is already attached.
			if(this.pendingInsertType != -1) {
				showAlert2("只能插入一个物品、成就、任务或卡片");
				return;
			}

			this.openUi('I');
			this.mode = (byte)2;
		} else if(command == this.inputPanel.insertTaskCommand) {
			if(this.pendingInsertType != -1) {
				showAlert2("只能插入一个物品、成就、任务或卡片");
				return;
			}

			this.openUi('Q');
			this.mode = (byte)3;
		} else if(command == this.inputPanel.insertEmojiCommand) {
			this.openUi('E');
			this.mode = (byte)1;
		} else if(command == this.inputPanel.quickSpeakCommand) {
			this.openUi('P');
			this.mode = (byte)5;
		} else if(command == this.inputPanel.backCommand) {
			this.mode = (byte)0;
			showCoreScreen();
			this.pendingInsertType = -1;
			UiManager.closeWindow(this.currentPanel);
			if(this.refreshFlag != 0) {
				this.hide();
			}

			this.currentPanel = null;
		} else if(command == this.inputPanel.sendCommand) {
			if(this.inputPanel != null) {
				String content = this.inputPanel.contentField.getString().trim();
				byte channel = (byte)this.inputPanel.channelGroup.getSelectedIndex();
				int targetId = this.inputPanel.targetId;
				int insertId;
				// The attachment id is read from the picker still held; if the picker or its
				// selection is gone, the attachment is dropped and -1 is sent.
				if(this.pendingInsertType == 0) {
					if(this.insertItemPanel == null) {
						this.pendingInsertType = -1;
						insertId = -1;
					} else {
						ShortcutSlot slot;
						if((slot = this.insertItemPanel.itemList.getSelectedItem()) != null) {
							insertId = slot.itemId;
						} else {
							this.pendingInsertType = -1;
							insertId = -1;
						}
					}
				} else if(this.pendingInsertType == 1) {
					if(this.insertTaskPanel == null) {
						this.pendingInsertType = -1;
						insertId = -1;
					} else if(this.insertTaskPanel.taskList.getSelectedItem() == null) {
						this.pendingInsertType = -1;
						insertId = -1;
					} else {
						int taskIndex = this.insertTaskPanel.taskList.getSelectedIndex();
						GoodsInfo task;
						if((task = this.insertTaskPanel.tasks[taskIndex]) != null) {
							insertId = task.id;
						} else {
							this.pendingInsertType = -1;
							insertId = -1;
						}
					}
				} else {
					insertId = -1;
				}

				String error = null;
				// Channel rules apply only without a target: 0 needs team members, 2 a guild, 3
				// rank 10 or above.
				if(targetId <= 0) {
					switch(channel) {
						case 0:
							if(channel == 0 && TeamManager.teamMembers == null) {
								error = "您尚未加入任何队伍";
							}
							break;
						case 2:
							if(channel == 2 && BangManager.bang == null) {
								error = "您尚未加入任何帮派";
							}
							break;
						case 3:
							if(channel == 3 && GameState.instance.rank < 10) {
								error = "您的修为不足，不过等您修行到10级时就可以使用阵营频道啦~";
							}
							break;
						default:
							break;
					}
				} else {
					// A message with a target is always sent privately.
					channel = (byte)5;
				}

				// Empty text after trimming replaces any channel error.
				if(content.equals("")) {
					error = "请输入内容";
				}

				// The form is dismissed before either sending or showing the error.
				showCoreScreen();
				if(error == null) {
					ChatRoomStore.sendChatTo(content, channel, targetId, this.pendingInsertType, insertId);
				} else {
					UiManager.openSimplePopup(error);
				}

				// State is reset whether the send succeeded or failed.
				this.pendingInsertType = -1;
				this.mode = (byte)0;
				UiManager.closeWindow(this.currentPanel);
				if(this.refreshFlag != 0) {
					this.hide();
				}

				this.currentPanel = null;
			}
		}
	}

	private void openUi(char kind) {
		switch(kind) {
			case 'E':
				this.currentPanel = new EmoteScreen(this);
				break;
			case 'I':
				this.insertItemPanel = new ItemPickerDialog(this, (byte)3);
				showCoreScreen();
				UiManager.addWindow(this.insertItemPanel);
				this.currentPanel = null;
				break;
			case 'P':
				this.currentPanel = new QuickSpeechScreen(this);
				break;
			case 'Q':
				this.insertTaskPanel = new TaskListScreen(false, true, this);
				UiManager.addWindow(this.insertTaskPanel);
				if(this.insertTaskPanel.tasks != null && this.insertTaskPanel.tasks.length > 0) {
					showCoreScreen();
					this.currentPanel = null;
					break;
				}

				// With no tasks the task window is closed again and an alert is shown.
				showCoreScreen();
				showAlert2("你没有任务");
				UiManager.closeWindow(this.insertTaskPanel);
				this.currentPanel = null;
		}

		if(this.currentPanel != null) {
			showCoreScreen();
			UiManager.addWindow(this.currentPanel);
		} else {
			System.out.println("UIChat.openUI() ui  null " + kind);
		}

	}

	public final void onResult(boolean success, int code, Object data) {
	}

	public final void onMessage(Packet packet) {
	}

	/**
	 * Maps the four event ids registered in onEnter to 3-second popups: player offline, chat
	 * banned, daily faction shouts used up, not in a guild.
	 */
	public final void onEvent(int eventId, Object data) {
		String message = null;
		switch(eventId) {
			case -310:
				message = "该玩家已经离线";
				break;
			case -304:
				message = "您已经被禁止发言";
				break;
			case -303:
				message = "不好意思，您今天的阵营喊话次数消耗没了，您可以考虑先去世界喊话~";
				break;
			case -301:
				message = "您尚未加入任何帮派";
		}

		if(message != null) {
			UiManager.createPopup(message, 3000);
		}

	}

	/**
	 * Always returns true. A tab hit switches tabs or re-presses the current one; any other point
	 * is stored for paintScreen to test against line rectangles on the next frame.
	 */
	public final boolean handleTouch(int x, int y) {
		if(super.handleTouch(x, y)) {
			return true;
		} else {
			for(int i = 0; i < this.tabX.length; ++i) {
				if(GraphicUtil.isPointInRect(x, y, 27, this.tabX[i], 90, 30)) {
					if(selectedTab == i) {
						KeyState.setDown(4);
					} else {
						this.tabMenu.setFrame(this.tabMenu.options[i]);
						selectedTab = (byte)i;
					}

					return true;
				}
			}

			this.touchX = x;
			this.touchY = y;
			return true;
		}
	}

	private static void showAlert2(String text) {
		Alert alert;
		(alert = new Alert("", text, null, AlertType.INFO)).setTimeout(-2);
		showDisplayable(alert);
	}
}
