/*
 * Loads equipment animation packs (".pe" resources) for one owner and keeps, for each of 12 body
 * parts, an animation model and a table that maps frames to animations. getEquipPack builds a
 * resource path from the slot, the tier and the owner's fields. loadPack looks in the shared model
 * cache first, then in a resource stream, then in the equip byte cache. On a miss, the resource is
 * requested and onData later parses and installs it. reset must run before drawSprite or
 * loadSprites, because it allocates the two arrays they index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class EquipImageLoader implements Loadable {

    /**
     * Decides which fields supply the path suffix and which item array onData checks; only Player
     * and EquipB are handled, and any other owner yields no path.
     */
    public Object owner;
    public AnimModel[] sprites;
    /**
     * For each part, maps a frame index to an animation index in sprites[part]; a negative entry
     * means nothing is drawn for that frame.
     */
    private byte[][] spriteIndex;

    public final void reset() {
        this.sprites = new AnimModel[12];
        this.spriteIndex = new byte[12][];
    }

    /**
     * Draws the animation mapped to this frame, shifted 4 pixels right (left when flipped) and 4
     * down, then advances it so that repeated calls step it. Returns quietly when the part has no
     * model or table, or when the frame maps to a negative index.
     */
    public void drawSprite(Graphics g, byte frameIndex, int part, int x, int y, boolean flipped) {
        if (this.sprites[part] == null || this.spriteIndex[part] == null) {
            return;
        }
        byte spriteIdx = this.spriteIndex[part][frameIndex];
        if (spriteIdx < 0) {
            return;
        }
        Animation anim = this.sprites[part].animations[spriteIdx];
        anim.draw(g, x + (flipped ? -4 : 4), y + 4, 0, flipped);
        anim.advance();
    }

    /**
     * Puts each record and its table into the part slot named by its type code; a later entry with
     * the same type overwrites an earlier one. A null pack is ignored, so loadPack results can be
     * passed straight in.
     */
    public final void loadSprites(ResourceLoader2 pack) {
        if (pack == null) {
            return;
        }
        int count = pack.types.length;
        for (int i = 0; i < count; ++i) {
            this.sprites[pack.types[i]] = pack.records[i];
            this.spriteIndex[pack.types[i]] = pack.blobs[i];
        }
    }

    /**
     * For example, gender 1 and race 0 give "/TBMYT00.pe". Unlike getEquipPack, a miss here
     * requests nothing, and loadSprites simply receives null.
     */
    public final void loadTbImage(byte gender, byte race) {
        int genderChar = 87; // 'W'
        if (gender == 1) {
            genderChar = 89; // 'Y'
        }
        int raceChar = 77; // 'M'
        if (race == 1) {
            raceChar = 70; // 'F'
        }
        String path = new StringBuffer().append("/TB").append((char) raceChar).append((char) genderChar).append("T00").append(".pe").toString();
        this.loadSprites(this.loadPack(path));
    }

    /**
     * Slot 7 takes a fixed five-character code from the type argument; the other slots take a
     * two-letter prefix plus race, gender and class letters from the owner. Example: slot 1, a
     * Player with gender 0, typeIndex 1, subIndex 2, and tier 3 gives "TBFWC" and then
     * "/TBFWC03.pe". Null is returned both for an unhandled slot and for a pack that is not yet
     * available.
     */
    public ResourceLoader2 getEquipPack(byte equipSlot, byte professionOrWeaponType, byte tier) {
        String resourceId;
        if (equipSlot == 7) {
            // Slot 7: code prefix chosen by the type argument
            switch (professionOrWeaponType) {
                case 0: resourceId = "DONNN"; break;
                case 1: resourceId = "ZZNNN"; break;
                case 2: resourceId = "ZUNNN"; break;
                case 3: resourceId = "HINNN"; break;
                case 4: resourceId = "JINNN"; break;
                case 5: resourceId = "GZNNN"; break;
                case 6: resourceId = "JANNN"; break;
                case 7: resourceId = "SHNNN"; break;
                default: resourceId = null; break;
            }
        } else {
            // Other slots: code prefix chosen by the slot
            switch (equipSlot) {
                case 0: resourceId = "KJ"; break;
                case 1: resourceId = "TB"; break;
                case 3: resourceId = "YF"; break;
                case 5: resourceId = "SW"; break;
                case 6: resourceId = "PF"; break;
                case 9: resourceId = "KZ"; break;
                default: resourceId = null; break;
            }
            // Append race, gender, class suffix characters
            if (resourceId != null) {
                if (this.owner instanceof Player) {
                    Player p = (Player)this.owner;
                    int genderChar = (p.gender == 0) ? 87 : 89;  // 'W' or 'Y'
                    int raceChar   = (p.typeIndex == 0) ? 77 : 70; // 'M' or 'F'
                    // subIndex must be 0 to 3, or charAt throws StringIndexOutOfBoundsException;
                    // the same holds for professionIndex below.
                    char classChar = "TFCM".charAt(p.subIndex);
                    resourceId = new StringBuffer().append(resourceId).append((char)raceChar).append((char)genderChar).append(classChar).toString();
                } else if (this.owner instanceof EquipB) {
                    EquipB ci = (EquipB)this.owner;
                    int genderChar = (ci.type == 0) ? 87 : 89;
                    int raceChar   = (ci.factionIndex == 0) ? 77 : 70;
                    char classChar = "TFCM".charAt(ci.professionIndex);
                    resourceId = new StringBuffer().append(resourceId).append((char)raceChar).append((char)genderChar).append(classChar).toString();
                } else {
                    resourceId = null;
                }
            }
        }
        if (resourceId == null) {
            System.out.println(new StringBuffer().append("HookPainter.getPackedEquip()尚未处理此部位的动画。").append(equipSlot).toString());
            return null;
        }
        // Pads tiers below 10 to two digits, so 3 becomes "03" and 12 stays "12".
        String tierStr = (tier < 10) ? new StringBuffer().append("0").append(tier).toString() : new StringBuffer().append("").append(tier).toString();
        String resourceId2 = new StringBuffer().append("/").append(resourceId).append(tierStr).append(".pe").toString();
        ResourceLoader2 pack = this.loadPack(resourceId2);
        if (pack == null) {
            // The slot goes with the request as payload, and onData reads it back to check that
            // the slot is still equipped.
            ResourceLoader.requestResource(this, resourceId2, new Byte(equipSlot));
            return pack;
        }
        return pack;
    }

    /**
     * A cache hit returns the shared instance without reading. A bundled resource stream is
     * preferred over bytes in equipCache, and null comes back when neither exists.
     */
    private ResourceLoader2 loadPack(String path) {
        ResourceLoader2 existing = (ResourceLoader2) GameResources.modelCache.get(path);
        if (existing == null) {
            InputStream is = ResourceLoader.openResourceStream(path);
            if (is == null) {
                byte[] data = ResourceLoader.equipCache.get(path);
                if (data == null) {
                    return null;
                }
                is = new ByteArrayInputStream(data);
            }
            existing = readPack(path, is);
        }
        return existing;
    }

    /**
     * The pack is cached only after readFrom succeeds. On any exception the trace is printed,
     * nothing is cached and the created object is still returned.
     */
    private static ResourceLoader2 readPack(String path, InputStream is) {
        DataInputStream dis = new DataInputStream(is);
        ResourceLoader2 pack = null;
        try {
            pack = new ResourceLoader2();
            pack.readFrom(dis);
            GameResources.modelCache.put(path, pack);
            dis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pack;
    }

    /**
     * Dispatches on the last character of the requested path: 'e' for ".pe" equipment packs, and
     * 'b' for avatar models with an AvatarView payload. Null or empty data is ignored.
     */
    public final void onData(byte[] data, Notice notice) {
        if (data == null || data.length == 0) {
            return;
        }
        switch (notice.text.charAt(notice.text.length() - 1)) {
            case 'e': {
                byte slotIndex = (Byte) notice.payload;
                Item[] items;
                if (this.owner instanceof Player) {
                    items = ((Player) this.owner).slots;
                } else {
                    if (!(this.owner instanceof EquipB)) {
                        return;
                    }
                    items = ((EquipB) this.owner).equips;
                }
                if (items == null) {
                    return;
                }
                String path = notice.text;
                // The pack is applied only if the owner still holds an item in that slot, so gear
                // removed while the download was pending is not shown. The cache is checked first
                // to avoid parsing twice.
                if (items[slotIndex] != null) {
                    ResourceLoader2 pack = (ResourceLoader2) GameResources.modelCache.get(path);
                    if (pack == null) {
                        pack = readPack(path, new ByteArrayInputStream(data));
                    }
                    this.loadSprites(pack);
                    return;
                }
                return;
            }
            case 'b': {
                // This case loads the model through GameResources by path; the received bytes are
                // not read here.
                AnimModel model = GameResources.loadCachedModel(notice.text);
                AvatarView avatar = (AvatarView) notice.payload;
                avatar.setModel(model);
                avatar.applyFrame();
                return;
            }
        }
    }
}
