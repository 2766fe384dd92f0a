/*
 * Shows the player's active tasks in a paged list and lets them view, abandon or auto-navigate to
 * a task, or send the command behind the fourth menu entry. onEnter registers for event -1200 and
 * pauses GameState. onExit undoes both. The list and its column layout are built lazily on the
 * first paint. State 15 is the list view. Picking a route sets state 20, and the next update then
 * hides the screen. Insert mode, set only by the three-argument constructor, changes the title and
 * button label and sends keys 8000 or 7000 to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TaskListScreen extends UiScreen implements ResultListener, ResponseHandler {
   /**
    * 15 shows and drives the list. 20 is set only after a route is chosen and makes onUpdate hide
    * the screen.
    */
   private int state = 15;
   public PagedList taskList;
   public GoodsInfo[] tasks;
   private DialogWindow menu;
   private QuestPanel taskDetail;
   private boolean insertMode = false;
   private ScreenLifecycle listener;
   /**
    * These four arrays hold the column layout handed to setColumns, one entry per column for three
    * columns. They stay null until the first paint.
    */
   private int[] positions;
   private int[] colors;
   private int[] offsets;
   private byte[] weights;
   private OptionMenu routeMenu;
   /**
    * This holds the selected task's effects, kept so the route menu's selectedIndex can index
    * straight back into it.
    */
   private TextEntry[] routes;

   public TaskListScreen(boolean flag) {
      this.dirty = false;
   }

   /**
    * In insert mode the listener gets 8000 from the menu key or the left touch button, and 7000
    * from the right touch button.
    */
   public TaskListScreen(boolean flag, boolean secondFlag, ScreenLifecycle listener) {
      this.dirty = false;
      this.insertMode = true;
      this.listener = listener;
   }

   public final void onExit() {
      EventBus.removeListener((short)-1200, this);
      GameState.instance.resume();
   }

   /**
    * The dialog frame is painted first so the list, the empty-task text and the route popup draw
    * over it.
    */
   public final void paintScreen(Graphics graphics) {
      this.menu.paint(graphics);
      switch(this.state) {
      case 15:
         if(this.taskList == null) {
            this.tasks = TaskManager.getActiveTaskArray();
            this.taskList = new PagedList(GraphicUtil.marginX, GraphicUtil.marginY, MainGameCanvas.viewWidth - 110, 200, 200, 20, TaskManager.buildTextRows(this.tasks), this);
            this.taskList.pagerVisible = true;
            this.positions = new int[]{GraphicUtil.marginX + 8, 100, 450};
            this.colors = new int[]{16554754, 16777215, 0};
            this.offsets = new int[]{50, 300, 150};
            this.weights = new byte[]{(byte)0, (byte)0, (byte)0};
            this.taskList.setColumns(this.positions, this.colors, this.offsets, this.weights);
         }

         this.taskList.paint(graphics);
         // The second line is placed one line height below the first.
         if(this.tasks == null || this.tasks.length == 0) {
            graphics.setColor(16776960);
            graphics.drawString("没有已接取的任务", MainGameCanvas.screenWidth / 2, 60, ANCHOR_CENTER);
            graphics.drawString("请按菜单查看可接任务", MainGameCanvas.screenWidth / 2, 60 + this.getLineHeight(), ANCHOR_CENTER);
         }

         // The route popup is painted last so it covers the list beneath it.
         if(this.routeMenu != null && this.routeMenu.visible) {
            this.routeMenu.paint(graphics);
        }
      default:
      }
   }

   public final void onEnter() {
      EventBus.addListener((short)-1200, this);
      // Tasks are loaded here as well as in the first paint, so key handlers can read them before
      // the list exists.
      this.tasks = TaskManager.getActiveTaskArray();
      GameState.instance.pause();
      if(this.insertMode) {
         this.menu = new DialogWindow(DialogWindow.FRAME_7, "插入任务");
         this.menu.rightLabel = "确定";
      } else {
         this.menu = new DialogWindow(DialogWindow.FRAME_7, "任务管理");
      }

   }

   public final void onUpdate() {
      switch(this.state) {
      case 15:
         if(this.taskList != null) {
            if(this.routeMenu != null && this.routeMenu.visible) {
               this.routeMenu.update();
           }

            this.taskList.handleInput();
         }
         break;
      case 20:
         this.hide();
      }

      // This close check runs in every state, not only in state 15.
      if(this.checkInput(10, true)) {
         this.hide();
      }

      // Key state is cleared after each update so input read this frame is not seen again on the
      // next.
      KeyState.clearAll();
   }

   public final void onKey(int key) {
      switch(key) {
      case 0:
         this.menu.toggleButtonLabel();
         return;
      case 400:
         if(this.tasks != null) {
            String message = new StringBuffer().append("您确定要放弃任务[").append(this.tasks[this.taskList.getSelectedIndex()].name).append("]吗？").toString();
            // The popup reports back through onResult, which acts only when the player confirms.
            UiManager.openCallbackPopup(message, (short)1, null, this, true);
            return;
         }
         break;
      case 403:
         this.showRoutes();
         return;
      case 410: {
         int selected = this.taskList.getSelectedIndex();
         // The selected index is range-checked against tasks before the detail panel is built.
         if(selected >= 0 && selected < this.tasks.length) {
            this.taskDetail = new QuestPanel(this.tasks[selected]);
            QuestPanel.activePanel = this;
            this.taskDetail.active = true;
            UiManager.addWindow(this.taskDetail);
            return;
        }
         break;
      }
      case 415:
         this.hide();
         EventBus.sendCommand((short)1143);
         return;
      case 11000:
      case 29000: {
         if(this.insertMode) {
            this.listener.onKey(8000);
            this.hide();
            return;
         }

         // Each id comes back to this method as a key, and labels match ids by index; for example
         // choosing the second label sends 410.
         int[] ids = new int[]{403, 410, 400, 415};
         String[] labels = new String[]{"自动寻路", "查看任务", "放弃任务", "可接任务"};
         // Until the first paint builds taskList, or while it has no items, only 415 is offered.
         if(this.state == 15 && (this.taskList == null || this.taskList.getItems() == null)) {
            ids = new int[]{415};
            labels = new String[]{"可接任务"};
        }

         UiManager.pushWindow(new Menu2(ids, labels, this));
         this.menu.toggleButtonLabel();
         return;
      }
      case 24000: {
         if(this.routeMenu != null && this.routes != null) {
            // The index maps straight into routes because showRoutes built the menu values in the
            // same order.
            int target = this.routes[this.routeMenu.selectedIndex].value;
            PathNavigator.setTarget(target);
            this.state = 20;
            return;
        }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Null effects return silently. An empty array shows a popup for 3000 and no menu. Otherwise
    * values and texts are copied into parallel arrays for the OptionMenu.
    */
   private void showRoutes() {
      GoodsInfo task = this.tasks[this.taskList.getSelectedIndex()];
      if(task == null) {
         return;
      } else {
         this.routes = task.effects;
         if(this.routes == null) {
            return;
         } else {
            int count;
            if((count = this.routes.length) == 0) {
               UiManager.createPopup("没有寻路信息", 3000);
               return;
            } else {
               int[] values = new int[count];
               String[] texts = new String[count];

               for(int i = 0; i < count; ++i) {
                  values[i] = this.routes[i].value;
                  texts[i] = this.routes[i].text;
              }

               this.routeMenu = new OptionMenu(values, texts, this);
               this.routeMenu.visible = true;
            }
         }
      }
   }

   public final void onResult(boolean confirmed, int id, Object data) {
      if(confirmed) {
         // The task is taken from the current list selection, then the list is rebuilt from
         // TaskManager.
         GoodsInfo task = this.tasks[this.taskList.getSelectedIndex()];
         TaskManager.completeTask(task);
         this.reloadTasks();
      }

   }

   /**
    * Insert mode checks two fixed 82x30 buttons at y 320, left at x 56 and right at x 501. Other
    * touches fall through to the route menu and then the list, while normal mode lets the
    * superclass try first.
    */
   public final boolean handleTouch(int x, int y) {
      if(this.insertMode) {
         if(GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
            this.listener.onKey(8000);
            return true;
         }
         if(GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30)) {
            this.listener.onKey(7000);
            return true;
         }
      } else if(super.handleTouch(x, y)) {
         return true;
      }

      if(this.routeMenu != null && this.routeMenu.visible) {
         // A touch the route menu does not take hides it, and either way the touch counts as
         // handled.
         if(!this.routeMenu.handleTouch(x, y)) {
            this.routeMenu.visible = false;
        }

         return true;
      } else {
         return this.taskList != null && this.taskList.handlePointerPressed(x, y);
     }
   }

   private void reloadTasks() {
      this.tasks = TaskManager.getActiveTaskArray();
      // Rows are rebuilt here only once taskList exists, which holds only after the first paint;
      // before that, the first paint builds them.
      if(this.taskList != null) {
         this.taskList.setItems(TaskManager.buildTextRows(this.tasks));
      }
   }

   /**
    * Event -1200 means the active tasks may have changed, so the rows are rebuilt.
    */
   public final void onEvent(int eventId, Object data) {
      switch(eventId) {
      case -1200:
         this.reloadTasks();
      default:
      }
   }

   public final void onMessage(Packet packet) {
   }
}
