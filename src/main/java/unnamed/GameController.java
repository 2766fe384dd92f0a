/*
 * Boots the game and then runs it frame by frame through static state. The constructor stores the
 * single instance, shows the loading UI, loads core resources and creates the managers. After
 * that, update is called each frame and does nothing until the constructor has run. A byte state
 * and the ready flag gate the game flow, and state 10 means busy. Account name, password, token
 * and coins are kept in records 1 to 4 of the "Account" record store.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

import nox.midlet.JuiceMIDlet;

public final class GameController {

   private static GameController instance;
   public static boolean ready = true;
   public static String accountToken = null;
   private static String accountCoins = "0";
   public static String accountName = "";
   public static String accountPassword = "";

   /**
    * isBusy treats 10 as busy, and setState resets 7 back to 0 at once.
    */
   private static byte state = 0;

   public GameController() {
      instance = this;
      UiManager.openUI("UILoading");

      // An Exception or Error from resource loading only raises an alert. The constructor then
      // goes on to create every manager anyway.
      try {
         GameResources.loadCore();
         UiManager.openFhPanel();
         RecordCache.storeExists("Account");
      } catch (Exception ex) {
         JuiceMIDlet.showAlert(new Alert(
            "Exception",
            "加载资源异常\n" + ex.getMessage() + ex.getClass(),
            null,
            AlertType.ALARM
         ));
      } catch (Error err) {
         JuiceMIDlet.showAlert(new Alert(
            "Error",
            "加载资源错误\n" + err.getMessage() + err.getClass(),
            null,
            AlertType.ALARM
         ));
      }

      // These objects are created only for what their constructors do; no reference to them is
      // kept here.
      new TalkEventListener();
      new SpriteManager();
      new ResourceLoader();
      new SkillManager();
      new TaskManager();
      new MailManager();
      new ChatRoomStore();
      new FriendList();
      new BlockManager();
      new SyncHandler();
      new BattlefieldHandler();
   }

   /**
    * A NetworkClient is created only when there is no connection, and then isConnected is read
    * again, so the result shows the state after that attempt.
    */
   public static boolean ensureAccount() {
      if (!NetworkClient.isConnected()) {
         new NetworkClient();
      }

      return NetworkClient.isConnected();
   }

   public static void startMainMenu() {
      UiManager.openUI("UIMainMenu");
      UiManager.openUI("UIScene");
      UiManager.openUI("UIShortcut");
      UiManager.openUI("UIChangeMap");
      SplashScreen.progressPercent = 100;
      // This null check makes the manager set below get built once, while the skill icon set is
      // reloaded on every call.
      if (GameItemManager.instance == null) {
         AttributeNames.registerNames();
         new GameItemManager();
         new ItemShop();
         new ListPacketHandler();
         new TeamManager();
         new AuctionManager();
         new BuffManager();
         new BangManager();
         new HorseManager();
         new ChargeCatalog();
         new AnimatedEffect(); // the tap marker; no code made it, yet ChangeMapScreen and UiManager use it
         GameResources.loadMagicModels();
      }

      GameResources.loadSkillIconSet();
   }

   public static void update() {
      if (instance == null) {
         return;
      }

      // pressMask is refreshed from downMask at the start of each frame, before the UI or the busy
      // check reads it.
      KeyState.pressMask = KeyState.downMask;
      if (isBusy()) {
         // While busy, any key press cancels: it disconnects, rebuilds the panel UI and sets state
         // back to 0.
         if (KeyState.consumeAny()) {
            NetworkClient.disconnect();
            UiManager.closeAll();
            UiManager.openFhPanel();
            state = 0;
         }
      } else {
         UiManager.update();
         SpriteManager.updateAll();
         EventBus.dispatchAll();
         Message gw = CameraManager.gameWorld;
         if (gw != null) {
            // type works as a frame countdown. Starting at 2, it goes to 1 and then 0, and the
            // world is cleared on the third update when it reaches -1.
            gw.type--;
            if (gw.type < 0) {
               CameraManager.gameWorld = null;
            }
         }
      }

      // The path navigator ticks every frame, busy or not.
      PathNavigator.tick();
   }

   public static String currentTime() {
      Date date = new Date();
      String str = String.valueOf(date);
      // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 16 are the "HH:mm"
      // part.
      String time = str.substring(11, 16);
      return time;
   }

   public static void setState(byte state) {
      GameController.state = state;
      // State 7 is recorded and then immediately reset to 0. State 9 clears ready and drops the
      // player's target before the map-change UI opens.
      switch (state) {
         case 7:
            GameController.state = 0;
            break;
         case 9:
            ready = false;
            if (GameState.instance != null) {
               GameState.instance.setTarget(null);
            }

            UiManager.openUI("UIChangeMap");
            break;
      }

      // This logs the state as stored after the switch, so a request for 7 is printed as 0.
      System.out.println(new StringBuffer().append("Controller.setStat() ").append(GameController.state).toString());
   }

   public static void resetFlags() {
      ready = true;
      state = 0;
   }

   /**
    * Unlike resetFlags, this also clears inRange on the active door.
    */
   public static void resetState() {
      state = 0;
      ready = true;
      if (DoorEntity.activeDoor != null) {
         DoorEntity.activeDoor.inRange = false;
      }
   }

   public static byte getState() {
      return state;
   }

   public static boolean isBusy() {
      return state == 10;
   }

   /**
    * Clears all scene-scoped data. GameState.instance becomes null, which is why setState checks
    * it for null.
    */
   public static void unloadScene() {
      UiManager.closeAll();
      ChatPanel.reset();
      SpriteManager.sprites.clear();
      GameItemManager.clearAll();
      TeamManager.leaveTeam();
      TaskManager.clearAll();
      MailManager.clearAll();
      BangManager.bang = null;
      ChatRoomStore.clearMessageLists();
      FriendList.clearAll();
      IconRenderer.clearCache();
      AuctionManager.clearAuctions();
      DigitDisplay.reset();
      GameState.instance = null;
      GameState.selectedTarget = null;
   }

   public static void sendGreeting() {
      PacketWriter pw = PacketWriter.obtain((short)9999);
      pw.writeUTF("flz");
      NetworkClient.sendPacket(pw, true);
   }

   /**
    * Name and password come back as "" when missing and coins as "0" when missing or empty. The
    * token may stay null.
    */
   public static void loadAccount() {
      RecordStore rs = RecordCache.openStore("Account");
      accountName = RecordCache.readUtfRecord(rs, 1);
      accountPassword = RecordCache.readUtfRecord(rs, 2);
      accountToken = RecordCache.readUtfRecord(rs, 3);
      accountCoins = RecordCache.readUtfRecord(rs, 4);
      RecordCache.closeStore(rs);
      if (accountName == null) {
         accountName = "";
      }

      if (accountPassword == null) {
         accountPassword = "";
      }

      if (accountCoins == null || accountCoins.equals("")) {
         accountCoins = "0";
      }
   }

   /**
    * The coins value saved is whatever accountCoins holds now, so run loadAccount first or the
    * initial "0" is written.
    */
   public static void saveAccount(String name, String password, String token) {
      RecordStore rs = RecordCache.openStore("Account");
      RecordCache.writeUtfRecord(rs, name == null ? "" : name, 1);
      RecordCache.writeUtfRecord(rs, password == null ? "" : password, 2);
      RecordCache.writeUtfRecord(rs, token, 3);
      RecordCache.writeUtfRecord(rs, accountCoins, 4);
      RecordCache.closeStore(rs);
   }
}
