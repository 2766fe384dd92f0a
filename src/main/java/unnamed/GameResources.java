/*
 * Loads and holds the shared UI art: sprite sheets in the sprites array, animations in a private
 * array read through getAnimation, picture sets taken from model bones, and several model groups
 * built on demand. loadCore fills most of these once at startup while driving the splash progress,
 * and platform 10 takes a different set of files. On that platform loadUiModels supplies the
 * pictures and head icons that loadCore skips. The many byte and int fields repeat the slot
 * numbers under the names their callers use. modelCache and pendingRemoval let models be cached by
 * file name and later released in a batch by clearCache.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import nox.midlet.JuiceMIDlet;

public class GameResources {
  /**
   * The int slots index two arrays. SLOT_QUEST_NUMBER (0) is a sprites index, while
   * SLOT_WEAPON_FRAME to SLOT_LEVEL (1–6) and the ANIM_ values index the animations array.
   */
  public static int SLOT_QUEST_NUMBER = 0;
  public static int SLOT_WEAPON_FRAME = 1;
  public static int SLOT_EQUIP_FRAME = 2;
  public static int SLOT_BOX = 3;
  public static int SLOT_SCROLL = 4;
  public static int SLOT_EMOTION = 5;
  public static int SLOT_LEVEL = 6;
  public static int ANIM_HEAD = 8;
  public static int ANIM_SELECT = 9;
  public static int ANIM_AUTO_ATTACK = 13;
  public static int ANIM_SKILL = 14;
  public static int ANIM_DONGHUA = 15;
  /**
   * Length of the animations array; the highest slot written is ANIM_DONGHUA (15).
   */
  private static int ANIM_COUNT = 16;
  private static int ANIM_ZERO = 0;
  private static int ANIM_ONE = 1;
  private static byte PIC_ZERO = 0;
  /**
   * Byte slots index the sprites array, which is sized SLOT_BUFF + 1 (21 entries); slots 5 and 8
   * are not loaded by this class.
   */
  public static byte SLOT_SKILL_ICON = 1;
  public static byte SLOT_ITEMS = 2;
  public static byte SLOT_WEAPON_ICON = 3;
  public static byte SLOT_EQUIP_ICON = 4;
  public static byte SLOT_FIVE = 5;
  public static byte SLOT_EMOTION_ICON = 6;
  private static byte SLOT_HEAD = 7;
  public static byte SLOT_SCROLL_BAR = 9;
  public static byte SLOT_SYS_ICON = 10;
  public static byte SLOT_LEVEL_ICON = 11;
  public static byte SLOT_JEWEL = 12;
  public static byte SLOT_BOX_NUMBER = 13;
  public static byte SLOT_HARM_NUM = 14;
  public static byte SLOT_EQUIP_ENHANCE = 15;
  public static byte SLOT_PAGE_TURN = 16;
  public static byte SLOT_GRID_NUM = 17;
  public static byte SLOT_SCENE_ICON = 18;
  public static byte SLOT_SI = 19;
  public static byte SLOT_BUFF = 20;
  // The sheet, animation and picture slots above under the names their callers use. Several
  // rows are best guesses from the frames drawn (see the slot notes in area-gfx.md).
  public static byte scrollBarIndex = SLOT_SCROLL_BAR;
  public static byte jewelIcon = SLOT_JEWEL;
  public static byte FONT_J = SLOT_JEWEL;
  public static byte ICON_LABEL = SLOT_HARM_NUM;
  public static byte digitIcon = SLOT_HARM_NUM;
  public static byte buffIconType = SLOT_BUFF;
  public static byte iconType = SLOT_SKILL_ICON;
  public static byte ICON_SKILL = SLOT_SKILL_ICON;
  public static byte itemIcons = SLOT_SKILL_ICON;
  public static byte defaultQuality = SLOT_SKILL_ICON;
  public static byte emotionSet = SLOT_EMOTION_ICON;
  public static byte weaponEquipSlot = SLOT_WEAPON_ICON;
  public static byte armorEquipSlot = SLOT_EQUIP_ICON;
  public static byte boxSlotSprite = SLOT_EQUIP_ICON;
  public static byte SLOT_FRAME_FULL = SLOT_EQUIP_ICON;
  public static byte EQUIP_SLOT_ICON = SLOT_EQUIP_ICON;
  public static byte accessoryEquipSlot = SLOT_ITEMS;
  // Icon sheet of the items flagged special (usage type 5, flag 1, type 4).
  public static byte emptySlotValue = SLOT_ITEMS;
  public static byte SLOT_ITEM = SLOT_ITEMS;
  public static byte SLOT_FRAME_PLAIN = SLOT_ITEMS;
  public static byte systemItem = SLOT_ITEMS;
  public static byte defaultRollIcon = SLOT_ITEMS;
  public static byte defaultIcon = SLOT_ITEMS;
  public static byte SLOT_DIGIT_A = SLOT_BOX_NUMBER;
  public static byte NUMBER_SHEET = SLOT_BOX_NUMBER;
  public static byte SLOT_DIGIT_B = SLOT_GRID_NUM;
  public static byte fontIndex = SLOT_GRID_NUM;
  // System icons: 0 coin, 1 ingot, 16-19 badges, 31/32, 35 slot background, 40-43 professions.
  public static byte coinIcon = SLOT_SYS_ICON;
  public static byte ICON_CURRENCY = SLOT_SYS_ICON;
  public static byte statusIcons = SLOT_SYS_ICON;
  public static byte COIN_ICON_TYPE = SLOT_SYS_ICON;
  public static byte coinItem = SLOT_SYS_ICON;
  public static byte FONT_H = SLOT_SYS_ICON;
  public static byte ICON_MONEY = SLOT_SYS_ICON;
  public static byte SLOT_REWARD = SLOT_SYS_ICON;
  public static byte SLOT_ICON_REWARD = SLOT_SYS_ICON;
  public static byte ICON_MARK = SLOT_SYS_ICON;
  public static byte slotBaseA = SLOT_SYS_ICON;
  public static byte SLOT_ICON = SLOT_SYS_ICON;
  public static byte ICON_SLOT_BG = SLOT_SYS_ICON;
  public static byte iconSetId = SLOT_SYS_ICON;
  public static byte frameImage = SLOT_SYS_ICON;
  public static byte statusIcon = SLOT_SYS_ICON;
  public static byte statusIconType = SLOT_SYS_ICON;
  public static byte hudOffsetX = SLOT_SYS_ICON;
  public static byte headIconBase = SLOT_SYS_ICON;
  public static byte iconSheet = SLOT_SYS_ICON;
  public static byte padWidth = SLOT_SYS_ICON;
  public static byte SLOT_PANEL = SLOT_SYS_ICON;
  public static byte badgeIcon = SLOT_SYS_ICON;
  public static byte cellSize = SLOT_SYS_ICON;
  public static byte iconBase = SLOT_SYS_ICON;
  public static byte MAIL_SPRITES = SLOT_SYS_ICON;
  public static byte SLOT_CHAT = SLOT_SYS_ICON;
  public static byte spriteId = SLOT_SYS_ICON;
  // Item quality frames, one per rarity.
  public static byte SLOT_STATE = SLOT_SI;
  public static byte qualityBase = SLOT_SI;
  public static byte itemFrame = SLOT_SI;
  public static byte SLOT_ICON_TYPE = SLOT_SI;
  public static byte defaultItemIcon = SLOT_SI;
  public static byte equipFrameSprite = SLOT_SI;
  public static byte SLOT_FRAME_EMPTY = SLOT_SI;
  public static byte WEAPON_SLOT_ICON = SLOT_SI;
  public static byte itemIconSheet = SLOT_SI;
  public static byte slotBaseB = SLOT_SI;
  public static byte SHEET_INDEX = SLOT_EQUIP_ENHANCE;
  public static byte spriteSet = SLOT_EQUIP_ENHANCE;
  public static byte ICON_GEM = SLOT_LEVEL_ICON;
  public static byte SEPARATOR_SHEET = SLOT_LEVEL_ICON;
  public static byte scoreBarIndex = SLOT_SCENE_ICON;
  public static byte bannerIcon = SLOT_SCENE_ICON;
  public static byte ICON_SLOT_FRAME = SLOT_SCENE_ICON;
  public static byte SLOT_CORNER = SLOT_PAGE_TURN;
  public static byte SLOT_SHORTCUT = (byte) SLOT_QUEST_NUMBER;
  public static byte slotBaseC = (byte) SLOT_QUEST_NUMBER;
  // Head sheet, loaded only off platform 10.
  public static byte hudOffsetY = SLOT_HEAD;
  public static byte kindIconBase = SLOT_HEAD;
  public static int selectorAnim = ANIM_HEAD;
  public static int foreignTargetFrame = ANIM_SELECT;
  public static int effectAnimId = ANIM_SKILL;
  /**
   * Read from /shadow.png in loadSelectModels, and left null if that read throws IOException.
   */
  public static Image shadowImage;
  /**
   * Off platform 10 these are frames 1 and 2 of the head sheet; on platform 10 loadUiModels sets
   * them to frames 7 and 5 of the ui5800 model's first image sheet.
   */
  public static Image headIconA;
  public static Image headIconB;
  /**
   * Within this class, only the platform-10 branch of loadUiModels sets these bar images and
   * uiIconJ.
   */
  public static Image barBack;
  public static Image barFill;
  public static Image statusBarFill;
  public static Image statusBarFillAlt;
  public static Image progressFrame0;
  public static Image progressFrame2;
  public static Image uiIconJ;
  /**
   * pictureSets is indexed by these values; it has five entries, of which 0, 1 and 3 are filled
   * here.
   */
  public static byte PIC_INDEX_ZERO = 0;
  private static byte PIC_INDEX_ONE = 1;
  public static byte PIC_INDEX_THREE = 3;
  public static byte pictureSetIndex = PIC_INDEX_THREE;
  public static byte currentPicture = PIC_INDEX_THREE;
  private static byte PIC_INDEX_FOUR = 4;
  public static AnimModel loadingModel;
  public static AnimModel loadingBModel;
  /**
   * Stays null until the first loadCore call allocates it, and that allocation also serves as
   * loadCore's run-once guard.
   */
  private static Animation[] animations;
  private static AnimModel[] artistModels;
  public static AnimModel[] daoGuangModels;
  public static AnimModel uiModel;
  /**
   * Off platform 10, loadCore fills entries 0 and 1 from head.mdl bones and entry 3 from
   * miniMap.mdl. On platform 10, loadUiModels fills them from ui5800.mdl.
   */
  public static Sprite[] pictureSets = new Sprite[4 + 1];
  public static SpriteSheet[] sprites = new SpriteSheet[SLOT_BUFF + 1];
  public static Hashtable spriteCache = new Hashtable();
  private static AnimModel[] qiModels;
  public static AnimModel[] magicModels;
  public static SpriteSheet tipSprite;
  /**
   * loadCachedModel keys this table by model file name; clearCache also accepts SpriteSheet values
   * found in it.
   */
  public static Hashtable modelCache = new Hashtable();
  /**
   * Keys queued here are taken out of modelCache and released on the next clearCache call.
   */
  public static Vector pendingRemoval = new Vector();
  public static boolean resourcesReady = true;

  /**
   * Runs once, because animations is allocated before any file is read: even a call that throws
   * partway makes later calls return at once. Each step raises SplashScreen.progressPercent (5,
   * 20, 40, 50, 60, 70, 80, 100), and showSplash is cleared only on success. Any Exception or
   * Error is caught and shown in an alert rather than thrown, and the Exception alert also carries
   * the percentage reached.
   */
  public static void loadCore() {
    if (animations != null) return;
    animations = new Animation[ANIM_COUNT];
    try {
      SplashScreen.showSplash = true;
      SplashScreen.progressPercent = 0;
      SplashScreen.loadingText = "正在载入界面资源";
      tipSprite = UiScreen.loadBlz("tip");
      loadingModel = loadModel("/loading.mdl");
      loadingBModel = loadModel("/loadingB.mdl");
      SplashScreen.progressPercent = 5;
      SpriteSheet sheet = UiScreen.loadBlz("buff");
      sprites[SLOT_BUFF] = sheet;
      sheet = UiScreen.loadBlz("questNumber");
      sprites[SLOT_QUEST_NUMBER] = sheet;
      // The questNumber and level sheets double as TextLayout's page font and alternate font.
      TextLayout.pageFont = sheet;
      sprites[SLOT_ITEMS] = UiScreen.loadBlz("items");
      sheet = UiScreen.loadBlz("weaponIcon");
      sprites[SLOT_WEAPON_ICON] = sheet;
      sheet = UiScreen.loadBlz("equipIcon");
      sprites[SLOT_EQUIP_ICON] = sheet;
      sheet = UiScreen.loadBlz("emotion");
      sprites[SLOT_EMOTION_ICON] = sheet;
      sheet = UiScreen.loadBlz("level");
      sprites[SLOT_LEVEL_ICON] = sheet;
      TextLayout.altFont = sheet;
      sheet = UiScreen.loadBlz("jewel");
      sprites[SLOT_JEWEL] = sheet;
      sheet = UiScreen.loadBlz("equipEnhance");
      sprites[SLOT_EQUIP_ENHANCE] = sheet;
      sheet = UiScreen.loadBlz("pageTurn");
      sprites[SLOT_PAGE_TURN] = sheet;
      // Platform 10 loads sceneIcon, gridNum and later the donghuachuping animation. Other
      // platforms instead load the head sheet and the head and miniMap models.
      if (GameConfig.platform == 10) {
        sheet = UiScreen.loadBlz("sceneIcon");
        sprites[SLOT_SCENE_ICON] = sheet;
      }
      switch (GameConfig.platform) {
        case 10:
          sheet = UiScreen.loadBlz("gridNum");
          sprites[SLOT_GRID_NUM] = sheet;
          break;
      }
      sheet = UiScreen.loadBlz("scrollBar");
      sprites[SLOT_SCROLL_BAR] = sheet;
      sheet = UiScreen.loadBlz("sysIcon");
      sprites[SLOT_SYS_ICON] = sheet;
      sheet = UiScreen.loadBlz("sI");
      sprites[SLOT_SI] = sheet;
      sheet = UiScreen.loadBlz("boxNumber");
      sprites[SLOT_BOX_NUMBER] = sheet;
      sheet = UiScreen.loadBlz("harmNum");
      sprites[SLOT_HARM_NUM] = sheet;
      SpriteSheet progressSheet = UiScreen.loadBlz("progressBar");
      progressFrame0 = progressSheet.getFrame(0);
      progressSheet.getFrame(1);
      progressFrame2 = progressSheet.getFrame(2);
      GraphicUtil.getSolidTile(-2013265920, 18, 18);
      GraphicUtil.getSolidTile(-1996488705, 18, 18);
      SplashScreen.progressPercent = 20;
      if (GameConfig.platform != 10) {
        sheet = UiScreen.loadBlz("head");
        sprites[SLOT_HEAD] = sheet;
        headIconA = sprites[SLOT_HEAD].getFrame(1);
        headIconB = sprites[SLOT_HEAD].getFrame(2);
      }
      SplashScreen.progressPercent = 40;
      if (GameConfig.platform != 10) {
        AnimModel headModel = new AnimModel();
        headModel.loadResource("/head.mdl");
        // PIC_ZERO and ANIM_ONE are 0 and 1 here, so bones 0 and 1 of head.mdl become picture sets
        // 0 and 1.
        pictureSets[PIC_ZERO] = headModel.bones[PIC_ZERO];
        pictureSets[ANIM_ONE] = headModel.bones[ANIM_ONE];
      }
      AnimModel miniMapModel = new AnimModel();
      if (GameConfig.platform != 10) {
        miniMapModel.loadResource("/miniMap.mdl");
        pictureSets[PIC_INDEX_THREE] = miniMapModel.bones[PIC_ZERO];
      }
      AnimModel model = new AnimModel();
      model.loadResource("/race.mdl");
      // race.mdl supplies only animation slot 8 (ANIM_HEAD); autoAtk.mdl then supplies slots 13
      // and 14.
      animations[ANIM_HEAD] = model.animations[ANIM_ZERO];
      SplashScreen.progressPercent = 50;
      model = new AnimModel();
      model.loadResource("/autoAtk.mdl");
      animations[ANIM_AUTO_ATTACK] = model.animations[ANIM_ZERO];
      animations[ANIM_SKILL] = model.animations[ANIM_ONE];
      SplashScreen.progressPercent = 60;
      switch (GameConfig.platform) {
        case 10:
          model = new AnimModel();
          model.loadResource("/donghuachuping.mdl");
          animations[ANIM_DONGHUA] = model.animations[ANIM_ZERO];
          break;
      }
      SplashScreen.loadingText = "正在载入其他资源";
      SplashScreen.progressPercent = 70;
      GraphicUtil.loadCornerImages();
      SplashScreen.progressPercent = 80;
      // Must come after animations is allocated, since loadSelectModels writes slots 0–6 and 9 of
      // it.
      loadSelectModels();
      SplashScreen.progressPercent = 100;
      SplashScreen.showSplash = false;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      JuiceMIDlet.showAlert(new Alert("异常", "加载资源失败\n" + e.getClass() + SplashScreen.progressPercent, null, AlertType.ALARM));
      return;
    } catch (Error e) {
      JuiceMIDlet.showAlert(new Alert("错误", "加载资源失败\n" + e.getClass(), null, AlertType.ALARM));
      return;
    }
  }

  /**
   * Builds all four models before calling initImages on any of them; slots 0–3 hold magic, magic1,
   * BUFF and effect. Every call replaces the array and reads each file again.
   */
  public static void loadMagicModels() {
    magicModels = new AnimModel[4];
    magicModels[0] = createModel("/magic.mdl");
    magicModels[1] = createModel("/magic1.mdl");
    magicModels[2] = createModel("/BUFF.mdl");
    magicModels[3] = createModel("/effect.mdl");
    magicModels[0].initImages();
    magicModels[1].initImages();
    magicModels[2].initImages();
    magicModels[3].initImages();
  }

  /**
   * Unlike createModel, also calls initImages, so the returned model's images are ready; loadCore
   * and loadDaoGuangModels use this path.
   */
  public static AnimModel loadModel(String mdlName) {
    AnimModel model = createModel(mdlName);
    model.initImages();
    return model;
  }

  private static AnimModel createModel(String mdlName) {
    AnimModel model = new AnimModel();
    model.loadResource(mdlName);
    return model;
  }

  /**
   * Reads both files again on every call: slot 0 is DaoGuang.mdl and slot 1 is ZhuaGuang.mdl.
   */
  public static void loadDaoGuangModels() {
    daoGuangModels = new AnimModel[2];
    daoGuangModels[ANIM_ZERO] = loadModel("/DaoGuang.mdl");
    daoGuangModels[ANIM_ONE] = loadModel("/ZhuaGuang.mdl");
  }

  /**
   * Only platform 10 loads anything. ui5800.mdl fills picture sets 0 and 1 (both from bone 2) and
   * 3, the model is kept in uiModel, and head icons and bar images are taken from frames of its
   * first image sheet. On other platforms the call leaves every field as it was.
   */
  public static void loadUiModels() {
    switch (GameConfig.platform) {
      case 10:
        AnimModel model = new AnimModel();
        model.loadResource("/ui5800.mdl");
        uiIconJ = model.images[PIC_ZERO].getFrame(30);
        pictureSets[PIC_ZERO] = model.bones[2];
        pictureSets[PIC_INDEX_ONE] = model.bones[2];
        pictureSets[PIC_INDEX_THREE] = model.bones[PIC_INDEX_THREE];
        uiModel = model;
        SpriteSheet sheet = model.images[PIC_ZERO];
        headIconA = sheet.getFrame(7);
        headIconB = sheet.getFrame(5);
        barBack = sheet.getFrame(15);
        barFill = sheet.getFrame(11);
        statusBarFill = sheet.getFrame(25);
        statusBarFillAlt = sheet.getFrame(23);
        break;
    }
  }

  /**
   * Called from loadCore at the 80% step. A failed shadow.png read is only logged, while anything
   * thrown by the .mdl loads reaches loadCore's handlers.
   */
  private static void loadSelectModels() {
    try {
      shadowImage = Image.createImage("/shadow.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    AnimModel model = new AnimModel();
    model.loadResource("/select.mdl");
    // select.mdl animations 0, 1 and 2 go to slots 9, 1 and 0; below, marks.mdl animations 0–3 go
    // to slots 6, 5, 3 and 4.
    animations[ANIM_SELECT] = model.animations[ANIM_ZERO];
    animations[SLOT_WEAPON_FRAME] = model.animations[ANIM_ONE];
    animations[ANIM_ZERO] = model.animations[2];
    model = new AnimModel();
    model.loadResource("/uiAnis.mdl");
    animations[SLOT_EQUIP_FRAME] = model.animations[ANIM_ZERO];
    model = new AnimModel();
    model.loadResource("/marks.mdl");
    animations[SLOT_BOX] = model.animations[2];
    animations[SLOT_EMOTION] = model.animations[ANIM_ONE];
    animations[SLOT_LEVEL] = model.animations[ANIM_ZERO];
    animations[SLOT_SCROLL] = model.animations[3];
  }

  /**
   * No checks: returns null for a slot not yet filled (every slot before loadCore, or slot 15 off
   * platform 10) and throws for an index outside 0–15.
   */
  public static Animation getAnimation(int animIndex) {
    return animations[animIndex];
  }

  /**
   * Returns null for unfilled slots. Slot 7 is filled only off platform 10, slots 17 and 18 only
   * on it, and slot 1 only after loadSkillIconSet.
   */
  public static SpriteSheet getSprite(int spriteIndex) {
    return sprites[spriteIndex];
  }

  /**
   * Loads NanQi.mdl (0) and NvQi.mdl (1) together on first use and keeps them. Unlike
   * getArtistModel, it does not call initImages, and any index other than 0 or 1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static AnimModel getQiModel(byte modelIndex) {
    if (qiModels == null) {
      qiModels = new AnimModel[2];
      AnimModel model = new AnimModel();
      model.loadResource("/NanQi.mdl");
      qiModels[ANIM_ZERO] = model;
      model = new AnimModel();
      model.loadResource("/NvQi.mdl");
      qiModels[ANIM_ONE] = model;
    }
    return qiModels[modelIndex];
  }

  /**
   * Loads both models on the first call, with images initialised, and keeps them. The property is
   * read only on that first call, so a later change has no effect; its value is also printed to
   * standard output.
   */
  public static AnimModel getArtistModel(byte modelIndex) {
    if (artistModels == null && artistModels == null) {
      artistModels = new AnimModel[2];
      AnimModel model = new AnimModel();
      // When the "Artist" system property is set, the alternative model files are used
      String artistProperty = System.getProperty("Artist");
      System.out.println(artistProperty + "--------------------");
      if (artistProperty != null) {
        model.loadResource("/男.mdl");
      } else {
        model.loadResource("/Nan.mdl");
      }
      model.initImages();
      artistModels[ANIM_ZERO] = model;
      model = new AnimModel();
      if (artistProperty != null) {
        model.loadResource("/女.mdl");
      } else {
        model.loadResource("/Nv.mdl");
      }
      model.initImages();
      artistModels[ANIM_ONE] = model;
    }
    return artistModels[modelIndex];
  }

  /**
   * Does nothing until a GameState exists; modes other than 0, 1 and 3 use the plain
   * "skillIcons" set.
   */
  public static void loadSkillIconSet() {
    String iconSetName;
    if (GameState.instance == null) {
      return;
    }
    iconSetName = "skillIcons";
    // For example, subIndex 1 gives "skillIconsFS"; the loaded sheet replaces whatever sprites
    // slot 1 held.
    switch (GameState.instance.subIndex) {
      case 0:
        iconSetName = iconSetName.concat("T");
        break;
      case 1:
        iconSetName = iconSetName.concat("FS");
        break;
      case 3:
        iconSetName = iconSetName.concat("MS");
        break;
    }
    sprites[SLOT_SKILL_ICON] = UiScreen.loadBlz(iconSetName);
  }

  /**
   * Returns the cached model for this name, or reads a new one from ResourceLoader's stream and
   * caches it. When no stream is found it returns null and caches nothing, so the next call tries
   * again.
   */
  public static AnimModel loadCachedModel(String mdlName) {
    InputStream stream = null;
    AnimModel model = (AnimModel) modelCache.get(mdlName);
    if (model == null && (stream = ResourceLoader.openStream(mdlName)) != null) {
      model = new AnimModel();
      model.readFrom(stream);
      modelCache.put(mdlName, model);
    }
    return model;
  }

  /**
   * Handles exactly the number of keys queued at entry, always taking the head of pendingRemoval.
   * Keys with no cache entry are skipped, AnimModel values get resetCache, SpriteSheet values get
   * dispose, and any other value is simply dropped from the map.
   */
  public static void clearCache() {
    int count = pendingRemoval.size();
    for (int i = 0; i < count; i++) {
      Object key = pendingRemoval.elementAt(0);
      pendingRemoval.removeElementAt(0);
      Object removed = modelCache.remove(key);
      if (removed == null) continue;
      if (removed instanceof AnimModel) {
        AnimModel model = (AnimModel) removed;
        model.resetCache();
        continue;
      }
      if (!(removed instanceof SpriteSheet)) continue;
      SpriteSheet sheet = (SpriteSheet) removed;
      sheet.dispose();
    }
  }
}
