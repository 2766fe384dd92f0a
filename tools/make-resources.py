#!/usr/bin/env python3
"""Writes the start-up data the MIDlet reads from its class path into src/main/resources.

No art: every image is a blank (fully transparent) RGBA PNG of the size the reading code
implies. Models are the plainest form AnimModel.readModel accepts. Run from anywhere:
    python3 tools/make-resources.py
The output is the same bytes on every run (fixed zlib level, no time stamps).

Formats (see AnimModel, Sprite, SpriteSheet):
  .blz  packed-PNG sprite sheet: 00 00 09 00 N, then N x (u16 length, PNG bytes).
        SpriteSheet.load: palette size 0 -> format byte 9 -> layout byte, frame count,
        length-prefixed images decoded at once with Image.createImage.
  .mdl  i8 mode (0 = sheet names follow), i8 nSheets, nSheets x UTF name (last char is
        replaced by 'z', file read from the model's directory), u8 nBones, bones, i8 nAnims,
        animations.
        bone: header 0x60 (format 3), u8 nParts, per part i32 (x << 16 | y & 0xFFFF),
              i8 transform, i8 frame, i8 sheet; sheet 7 draws no image but calls
              Sprite.renderer.drawSprite(bone index, frame, x, y), which screens use to
              place their buttons and touch areas.
        anim: u8 (version << 5 | nFrames), version 0: per frame i8 x, i8 y, u8 bone;
              x, y hold 6-bit signed offsets in bits 0-5; the frame's duration in ticks is
              (x bits 6-7) << 2 | (y bits 6-7).
  .pe   equipment pack (ResourceLoader2): i8 n, per entry i8 body-part slot, a .mdl body,
        one .blz per sheet it names, u8 length + table (body bone index -> animation, -1 none).
"""

import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

# Size of a frame the code reads without implying any size.
DEFAULT = (8, 8)


def png(w, h):
    """A w x h RGBA PNG, every pixel transparent."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = (b"\x00" + b"\x00" * (4 * w)) * h
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def blz(sizes):
    """Packed-PNG sheet with one blank frame per (w, h)."""
    assert 0 < len(sizes) < 256
    out = bytearray(b"\x00\x00\x09\x00" + bytes([len(sizes)]))
    for w, h in sizes:
        p = png(w, h)
        out += struct.pack(">H", len(p)) + p
    return bytes(out)


def frames(count, special=None, default=DEFAULT):
    """count frame sizes, default size except the indexes given in special."""
    special = special or {}
    return [special.get(i, default) for i in range(count)]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def mdl(sheets, bones, anims):
    """sheets: names; bones: lists of (x, y, sheet, frame); anims: lists of bone indexes
    (one one-tick frame at offset 0 per entry)."""
    assert len(sheets) < 128 and len(bones) < 256 and len(anims) < 128
    out = bytearray(struct.pack(">bb", 0, len(sheets)))
    for name in sheets:
        out += utf(name)
    out += bytes([len(bones)])
    for parts in bones:
        out += bytes([0x60, len(parts)])
        for x, y, sheet, frame in parts:
            out += struct.pack(">ibbb", (x << 16) | (y & 0xFFFF), 0, frame, sheet)
    out += struct.pack(">b", len(anims))
    for seq in anims:
        assert 0 < len(seq) < 32
        out += bytes([len(seq)])              # version 0
        for bone in seq:
            out += bytes([0x00, 0x40, bone])  # offset 0, 0; duration 1 tick
    return bytes(out)


def empty_model(n_anims, n_bones=1):
    """No sheets, empty bones, n_anims one-frame animations of bone 0."""
    return mdl([], [[] for _ in range(n_bones)], [[0] for _ in range(n_anims)])


def pe(slot):
    """Equipment pack (ResourceLoader2.readFrom) with one entry for body part slot: an empty
    model body (no sheets, one empty bone, one animation), no sheets, and a one-entry table
    mapping body bone 0 to -1 (draw nothing)."""
    return bytes([1, slot]) + mdl([], [[]], [[0]]) + bytes([1, 0xFF])


def placed(slots, cx=320, cy=180):
    """Parts drawn through Sprite.renderer (sheet 7, frame = slot) at screen points
    {slot: (x, y)}, for a bone painted at (cx, cy)."""
    return [(x - cx, y - cy, 7, slot) for slot, (x, y) in sorted(slots.items())]


# ui5800 bone 0 (DialogWindow FRAME_0, ActionPanel.menu at the screen centre): the scene bar's
# 16 boxes, recorded by ActionPanel.drawSprite and hit-tested by MainScene.handleTouch. Slots 0-6
# (60 x 40 boxes from x - 10) sit along the bottom above the hp bar (x 128..530, 3 px above the
# bottom), 7 (next page) after them; 8 (HomeScreen), 9 (main menu), 10 (quick menu), 11 (chat)
# down the right edge, clear of the minimap (y 34..117) and ChatPanel's action box (600, 163);
# 12-15 (up, down, left, right, 30 px round) 35 px around a point of the 50 x 50 dead box at
# (36, 280), inside the area whose release clears the keys (x < 120, y > 242).
BAR = dict([(i, (140 + 57 * i, 312)) for i in range(7)]
           + [(7, (545, 312)), (8, (600, 120)), (9, (600, 212)), (10, (600, 262)), (11, (600, 312)),
              (12, (56, 275)), (13, (56, 345)), (14, (21, 310)), (15, (91, 310))])
# ui5800 bones 31-33 (FRAME_25-27, the NPC screens, painted at the centre): 12 and 13 the
# corners of the area a tap keeps the screen open in, 14 the action button and 15 the back
# button (85 x 30, label at x + 42: under the soft-key labels at 97 and 543, y 320).
NPC_FRAME = {12: (20, 20), 13: (620, 352), 14: (55, 317), 15: (501, 317)}
# ui5800 bone 2 (HudRenderer.drawBanner at (460, 30)): where TargetInfoBar draws the target's
# level (x + 22) and bars (from x - 45).
BANNER = {0: (520, 40)}


ICON = (40, 40)  # IconRenderer cell size on platform 10

FILES = {
    # --- GameResources.loadCore (GameController constructor), in load order ---------------
    # tip: tipSprite, drawn by GraphicUtil.drawItemMessageBox (frame 0 tab, frame 1 corner).
    "tip.blz": blz(frames(2)),
    # loading: SplashScreen.paintProgress draws bones[0] (bar frame) and bones[1] (fill,
    # 2 px lower, clipped to progress% of a 120 px bar centred on the screen).
    "loading.blz": blz([(122, 8), (120, 4)]),
    "loading.mdl": mdl(["loading.blz"], [[(-61, 0, 0, 0)], [(-60, 0, 0, 1)]], []),
    # loadingB: SplashScreen animations[0] (also the map-change spinner).
    "loadingB.mdl": empty_model(1),
    # Icon/number sheets in GameResources.sprites; frame counts cover the indexes the code
    # reads (IconRenderer skips frames out of range; server-indexed sheets get frame 0 only).
    "buff.blz": blz(frames(1)),                # buff.iconId (server data)
    "questNumber.blz": blz(frames(12)),        # TextLayout.pageFont; separator frame 5
    "items.blz": blz(frames(1, default=ICON)),
    "weaponIcon.blz": blz(frames(1, default=ICON)),
    "equipIcon.blz": blz(frames(12, default=ICON)),  # empty-slot silhouettes 0, 2..11
    "emotion.blz": blz(frames(20)),            # EmoteScreen 0..19
    "level.blz": blz(frames(12)),              # TextLayout.altFont; level glyphs
    "jewel.blz": blz(frames(11)),              # gem level 0..10
    "equipEnhance.blz": blz(frames(4)),        # hole closed/open, star full/empty
    "pageTurn.blz": blz(frames(7)),            # frames 3, 4 (corners), 6
    "sceneIcon.blz": blz(frames(7)),           # ActionPanel 0, 2, 3, 5, 6; ScrollText 3, 4, 6
    "gridNum.blz": blz(frames(10)),            # digits 0-9
    "scrollBar.blz": blz(frames(3)),           # ScrollBar 0, 1, 2
    "sysIcon.blz": blz(frames(53)),            # frames 0..52 (coin, badges, clock, ...)
    "sI.blz": blz(frames(8, default=ICON)),    # quality frames, weapon silhouettes 0, 2, 4, 6
    "boxNumber.blz": blz(frames(10)),          # digits 0-9
    "harmNum.blz": blz(frames(56)),            # glyph sets at 0/11/22/34/45, sign at +10
    # progressBar: frame 0 end cap (progressFrame0), frame 2 fill tile (progressFrame2) of
    # the 5 px timer bar drawn 2 px outside the bar (MainGameCanvas).
    "progressBar.blz": blz([(6, 9), (6, 9), (4, 5)]),
    "race.mdl": empty_model(1),                # animations[0] -> ANIM_HEAD
    "autoAtk.mdl": empty_model(2),             # animations[0], [1] -> ANIM_AUTO_ATTACK, ANIM_SKILL
    "donghuachuping.mdl": empty_model(1),      # animations[0] -> ANIM_DONGHUA (platform 10)
    # shadow.png: only tested for null (GameState.draw); a missing file prints a stack trace.
    "shadow.png": png(*DEFAULT),
    # bagR.png: the bag's backdrop behind the worn-item cells (BagScreen.onEnter, drawn at 70, 140).
    "bagR.png": png(*DEFAULT),
    "select.mdl": empty_model(3),              # animations[0..2]
    "uiAnis.mdl": empty_model(1),              # animations[0]
    "marks.mdl": empty_model(4),               # animations[0..3]
    # --- ResourceLoader constructor (GameController) ----------------------------------------
    # huoSprite = animations[0]; with 形象资源优化 on every object's model: a layer 1 / 8 avatar
    # draws images[0] frame 0 as its portrait (GameObjectView.drawModel).
    "huo.blz": blz([(32, 48)]),
    "huo.mdl": mdl(["huo.blz"], [[(-16, -48, 0, 0)]], [[0]]),
    # --- SplashScreen.onEnter: animations[0]; onExit evicts splash.blz, splash1.blz ---------
    "splash.blz": blz(frames(1)),
    "splash1.blz": blz(frames(1)),
    "splash.mdl": mdl(["splash.blz", "splash1.blz"],
                      [[(-4, -4, 0, 0), (-4, -4, 1, 0)]], [[0]]),
    # --- HomeScreen (title menu): animations[0..3]; images[1] frame 5 is the highlight of
    # the selected entry (100 px wide hit box, text 12 px below the bar's top); releaseScreen
    # evicts fm.blz, fm2.blz. animations[0] is drawn at the screen centre (320, 180).
    "fm.blz": blz([(640, 360)]),
    "fm2.blz": blz(frames(6, {5: (100, 24)})),
    "fm.mdl": mdl(["fm.blz", "fm2.blz"], [[(-320, -180, 0, 0)], []],
                  [[0], [1], [1], [1]]),
    # --- ui5800: GameResources.loadUiModels (first DialogWindow / MessageBox, e.g. About) -
    # images[0] frames 5, 7, 11, 15, 23, 25, 30 (boxImage), 33; images[1] frames 0, 1, 29,
    # 37 (slot background, one icon cell), 46 (title-bar cap, cut 13 x 30 by drawTitleBar),
    # 47 (title-bar tile, 30 px tall in a 32 px strip); bones 0..43 (DialogWindow frame ids
    # up to FRAME_37 = 43; bones 2 and 3 -> pictureSets).
    "ui0.blz": blz(frames(34)),
    "ui1.blz": blz(frames(48, {37: ICON, 46: (13, 30), 47: (8, 30)})),
    "ui5800.mdl": mdl(["ui0.blz", "ui1.blz"],
                      [placed(BAR)] + [[]] + [placed(BANNER, 460, 30)] + [[]] * 28
                      + [placed(NPC_FRAME)] * 3 + [[]] * 10, []),
    # --- Menu2 static init (button backgrounds of two-button MessageBoxes): frames 0-10.
    # Caps and edges are tiled inside a box of 2 CJK glyphs + 10 by fontHeight + 8, so they
    # stay small (4 x 4) to fit twice in each direction.
    "menu.blz": blz(frames(11, default=(4, 4))),
    # --- LoadingScreen: animations[0] --------------------------------------------------------
    "loadinggif.mdl": empty_model(1),
    # --- After login (jobs "role list, create a role, enter the game", "stand on a map") -----
    # login: RoleCarousel draws animations[0] (frame), [2], [3] (panels), [4] (selected).
    "login.mdl": empty_model(5),
    # raceWord: CreateRoleScreen paints bones[classIndex], classIndex 0-3.
    "raceWord.mdl": empty_model(0, 4),
    # menu: Menu (MainMenuScreen's menus) reads images[0] frames 12 (tile) and 19 (corner)
    # and bones 0-3. Its own sheet, as menu.blz is Menu2's.
    "menuBox.blz": blz(frames(20)),
    "menu.mdl": mdl(["menuBox.blz"], [[] for _ in range(4)], []),
    # GameResources.loadMagicModels (first game entry); BUFF: Character draws animations[1..4].
    "magic.mdl": empty_model(1),
    "magic1.mdl": empty_model(1),
    "BUFF.mdl": empty_model(5),
    "effect.mdl": empty_model(1),
    # GameResources.loadSkillIconSet: skillIcons + T / FS / MS by profession 0 / 1 / 3, else
    # none; frames are indexed by server data (frame 0 only).
    "skillIconsT.blz": blz(frames(1, default=ICON)),
    "skillIconsFS.blz": blz(frames(1, default=ICON)),
    "skillIconsMS.blz": blz(frames(1, default=ICON)),
    "skillIcons.blz": blz(frames(1, default=ICON)),
    # --- AttributeScreen ("UIRoleAttr"): frames 0..7; HP / MP per pixel of the bar is the max
    # divided by frame 7's width, so frame 7 stays narrower than any max HP / MP.
    "roleAttributes.blz": blz(frames(8)),
    # --- GameResources.getArtistModel (PlayerViewScreen, AttributeScreen, EquipmentScreen, the
    # player's own avatar): the figure by gender, 0 Nan / 1 Nv; AvatarView takes
    # animations[state], out of range → 0. images[0] frame 0 is the portrait the HUD draws at
    # (7, 8) (GameObjectView.drawModel), frame 1 the figure standing on its point.
    "figure.blz": blz([ICON, (32, 48)]),
    "Nan.mdl": mdl(["figure.blz"], [[(-16, -48, 0, 1)]], [[0]]),
    "Nv.mdl": mdl(["figure.blz"], [[(-16, -48, 0, 1)]], [[0]]),
    # RoleCarousel: the role list's figures by gender, animations[0].
    "NanQi.mdl": empty_model(1),
    "NvQi.mdl": empty_model(1),
    # EquipImageLoader.loadTbImage: the bare body (slot 1) by race and gender, class path only.
    "TBMWT00.pe": pe(1),
    "TBMYT00.pe": pe(1),
    "TBFWT00.pe": pe(1),
    "TBFYT00.pe": pe(1),
    # SkillManager: the player's attack effect (facing down / up), states 6-8 and 24-26.
    "DaoGuang.mdl": empty_model(27),
    "ZhuaGuang.mdl": empty_model(27),
    # FootprintEffect: animations[0], frames 0-3.
    "footPrintDust.mdl": mdl([], [[]], [[0] * 4]),
    "footPrintWater.mdl": mdl([], [[]], [[0] * 4]),
    "footPSand.mdl": mdl([], [[]], [[0] * 4]),
    # --- ChatSettingsScreen: frame 1 frames the chosen 40 x 40 colour swatch, 2 px outside it.
    "publicImg.blz": blz(frames(2, {1: (44, 44)})),
    # --- CraftScreen (锻造装备): paints bones[0], the forge panel behind the slots, in slot view.
    "addJewel.mdl": empty_model(0),
}


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(FILES):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(FILES[name])
    print("wrote %d files to %s" % (len(FILES), OUT))


if __name__ == "__main__":
    main()
