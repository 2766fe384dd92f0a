/*
 * Loads an animated model from binary data: a list of sprite sheets, a set of bones read as Sprite
 * objects, and animation groups whose frames each place one bone at an offset with flag bits.
 * loadResource parses a bundled resource directly, or asks ResourceLoader for it when it is
 * absent; delivered bytes then reach onData, which picks readModel, a single sheet load, or
 * readFrom by file extension. Sheets are shared through GameResources.modelCache, keyed by file
 * name. linkBones must run again whenever images changes, so that each bone is measured against
 * the current sheets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class AnimModel implements Loadable {
    /**
     * Filled by readAnimations; each frame's bone byte indexes this array, and every Animation
     * also gets it as frameSounds.
     */
    public Sprite[] bones;

    public Animation[] animations;

    /**
     * Indexed by sheet slot. A slot stays null until its sheet is found in the cache, bundled, or
     * delivered through onData.
     */
    public SpriteSheet[] images;

    /**
     * Set by readFrom from the trailing byte of a combined file. When it is non-negative, onData
     * keeps only the low 8 bits of a delivered slot index.
     */
    public short mainIndex=-1;

    /**
     * When non-negative, it is packed above bit 8 of the request payload for a missing sheet; for
     * example, group 2 and slot 3 give 2<<8|3 = 515.
     */
    public short groupIndex=-1;

    public final void loadResource(String fileName) {
        InputStream inStream = null;
        String wp="/";
        //获取资源所在目录
        int si;
        Vector  v = TextList.splitString(fileName,wp);
        if ( v.size() <= 0 ) si=-1;
        else{
            // si starts at -1 and adds each piece but the last, plus one separator. For pieces "a"
            // and "b.mdl", si = -1 + 2 = 1, so dirname is "a/".
            si = -1;
            for (int j = 0; j <  v.size() - 1; j++)
                si += ((String)  v.elementAt(j)).length() + 1;
        }

        String dirname = fileName.substring(0, si + 1);
        //查找资源。如果资源已存在，直接载入,否则请求加载
        if ((inStream = getClass().getResourceAsStream(fileName)) == null) {
            // The request carries payload 0, and nothing is parsed here; onData is the method that
            // parses bytes delivered later.
            Integer value = new Integer(0);
            ResourceLoader.requestResource(this, fileName, value);
            return;
        }
        load(dirname, inStream);
    }

    //从指定的文件读取数据?
    public void load(String dirname, InputStream inputstream) {
        DataInputStream dis = new DataInputStream(inputstream);
        try
        {
            // Any exception from parsing or closing is swallowed, and fields keep whatever was
            // assigned before it.
            readModel(dirname, dis);
            inputstream.close();
            dis.close();
        }
        catch(Exception ex) { }
    }

    /**
     * Reads a combined file: sheets first, then the model, then one byte for mainIndex. Because
     * images is already allocated when readModel runs, that method does not resolve sheet names.
     */
    public final void readFrom(InputStream inputstream) {
        DataInputStream dataStream= new DataInputStream(inputstream);
        try{
        readImages(dataStream);
        mainIndex = (short) dataStream.readByte();
        dataStream.close();
        }catch(Exception ex){}
    }

    //读取图片
    private void readImages(DataInputStream dataStream) throws IOException {
        // The count is read unsigned, so it ranges from 0 to 255.
        int num = ((int) dataStream.readByte()) & 255;
        images = new SpriteSheet[num];
        for (int i = 0; i < num; i++) {
            SpriteSheet obj = new SpriteSheet();
            obj.load(dataStream);
            images[i] = obj;
        }
        readModel(null, dataStream);
    }

    //读取模型动画等数据
    public final void readModel(String dirname, DataInputStream dataStream) throws IOException {
        byte mode = dataStream.readByte();
        byte framesNum = dataStream.readByte();
        boolean newed = false;
        // newed records whether this call created the array; sheet names are resolved only into a
        // fresh array.
        if (images == null) {newed = true;images = new SpriteSheet[framesNum];}

        if (mode == 0) {
            for (int i = 0; i < framesNum; i++) {
                // The name is read for every slot even when it goes unused, so that the stream
                // stays aligned.
                String fileName = dataStream.readUTF();
                if (newed && dirname != "E") {
                    // The last character becomes "z"; for example, "body.bl1" becomes "body.blz".
                    String s =  fileName.substring(0, fileName.length() -  "1".length());
                    fileName = s + "z";
                    String dir = dirname;
                    if ("阴影.blz".equals(fileName)) {
                        fileName = "shadow.blz";
                        dir = "/";
                    }
                    Object obj = GameResources.modelCache.get(fileName);
                    SpriteSheet imgSS;
                    // A cached sheet is reused only if its frames have already been loaded.
                    if (obj != null && ( imgSS = (SpriteSheet) obj).frames != null) {
                        images[i] = imgSS;
                    } else {
                        InputStream in = null;
                        if (dir != null) {
                            in = getClass().getResourceAsStream(
                                dir +  fileName);
                        }

                        if (in == null) {
                            // The payload keeps the slot (plus group bits), so that onData can put
                            // a later delivery into the right slot. Bytes returned at once are
                            // parsed here.
                            int index = i;
                            if (groupIndex >= 0)
                                index = index | groupIndex << 8;
                            Integer value = new Integer(index);
                            byte bData[] = ResourceLoader.loadResource(this, fileName, value);
                            if (bData != null) {
                                in = new ByteArrayInputStream(bData);
                            }
                        }
                        if (in != null) {
                            // loadImage also stores the sheet in the cache under this name.
                            imgSS = loadImage( fileName,in);
                            images[i] = imgSS;
                        }
                    }
                }
            }
        }
        // Animations follow the sheet list. Bones are measured now against the sheets present;
        // slots still waiting are measured again when onData calls linkBones.
        readAnimations(dataStream);
        linkBones();
    }

    //读取动画
    private void readAnimations(DataInputStream dataStream) throws IOException {
        int nums = ((int) dataStream.readByte()) & 255;
        bones = new Sprite[nums];
        // Sprite.bank points at this model only while the bones are read, and is cleared
        // afterwards.
        Sprite.bank = this;
        for (int i = 0; i < nums; i++) {
            Sprite sp = new Sprite();
            sp.kind = (byte)i;
            sp.read(dataStream);
            bones[i] = sp;
        }

        Sprite.bank = null;
        int groupNums = dataStream.readByte();
        animations = new Animation[groupNums];
        for (int j = 0; j < groupNums; j++) {
            Animation temp = new Animation();
            temp.frameSounds = bones;

            int num;
            // The header byte packs the encoding into its top 3 bits and the frame count into its
            // low 5 bits; 0x45 gives encoding 2 and 5 frames.
            temp.loopCount = (num = ((int) dataStream.readByte()) & 255) >> 5;
            num &= 31;
            temp.frames = new AnimFrame[num];

            for (int k = 0; k < num; k++) {
                byte x=dataStream.readByte();
                byte y =dataStream.readByte();
                int spriteIndex = ((int) dataStream.readByte()) & 255;
                int flip;
                int nX,nY;
                //按版本解码偏移、标志位与骨骼索引
                switch (temp.loopCount) {
                    case 0:
                        // Bits 6-7 of x become flag bits 2-3, and bits 6-7 of y become flag bits
                        // 0-1. The offsets are 6-bit signed values in -32..31, so low bits 40 give
                        // -24.
                        flip = (x >> 4 & 12) | (y >> 6 & 3);
                        nX = (byte)(x & 63);
                        if (nX > 31) nX -= 64;
                        nY = (byte)(y & 63);
                        if (nY > 31) nY -= 64;
                        break;
                    case 1:
                        // The high bits of x and y plus the top two bits of the bone byte form
                        // four flags. This leaves a bone index of 0..63 and signed 7-bit offsets
                        // in -64..63.
                        flip = (x & 128) >> 4 | (y & 128) >> 5 | (spriteIndex & 192) >> 6;
                        spriteIndex &= 63;
                        nX = (byte)(x & 127);
                        if (nX > 63) nX -= 128;
                        nY = (byte)(y & 127);
                        if (nY > 63) nY -= 128;
                        break;
                    case  2:
                        // Encoding 2 reads one extra byte whose high bits extend the offsets and
                        // whose low four bits are the flags; nX and nY are signed 10-bit values
                        // in -512..511.
                        byte ext = dataStream.readByte();
                        nX = (x & 255) | (ext >> 6 & 3) << 8;
                        if (nX >= 512) nX -= 1024;
                        nY = (y & 255) | (ext >> 4 & 3) << 8;
                        if (nY >= 512) nY -= 1024;
                        flip = ext & 15;
                        break;
                    default:
                        // Encodings 3 to 7 stop parsing here.
                        throw new IOException( "不支持的动画版本:"+temp.loopCount);
                }

                AnimFrame inf = new AnimFrame();
                inf.sprite = temp.frameSounds[spriteIndex];
                // alphaMax keeps the lowest nY plus the bone's minY seen in the group, stored as a
                // byte; its starting value comes from Animation.
                int bottom = nY + inf.sprite.minY;
                if (bottom < temp.alphaMax)
                    temp.alphaMax = (byte)bottom;
                inf.offsetX = nX;
                inf.offsetY = nY;
                // The decoded flag bits are stored in scale.
                inf.scale =flip;

                temp.frames[k] = inf;
            }

            animations[j] = temp;
        }
    }

    //将数据关联到骨骼
    public final void linkBones() {
        // Returns before any bones are read. Otherwise each bone measures itself against the
        // current array, whose slots may still be null.
        if (bones == null)
            return;
        int mass = bones.length;
        int i = 0;
        while (i < mass) {
            Sprite t = bones[i];
            t.measure(images);
            i++;
        }
    }

    //从输入流载入图片
    public static SpriteSheet loadImage(String image_url,
            InputStream image_in) throws IOException {
        SpriteSheet image = null;
        DataInputStream data_in = new DataInputStream(image_in);
        image = new SpriteSheet();
        image.load(data_in);

        // The sheet is cached before the streams are closed, so later lookups of the same name
        // reuse it.
        GameResources.modelCache.put(image_url, image);
        image_in.close();
        data_in.close();

        return image;
    }

    /**
     * Releases the buffers of each loaded sheet and skips null slots; images must already be
     * allocated.
     */
    public final void initImages() {
        int num = images.length;
        SpriteSheet temp = null;
        int i = 0;
        while (i < num) {
            temp = images[i];
            if (temp != null) temp.releaseBuffers();
            i++;
        }
    }

    public final void onData(byte[] res_data, Notice notice) {
        if (res_data == null || res_data.length == 0)
            return;

        InputStream inStream = new ByteArrayInputStream(res_data);
        String url = notice.text;
        // A delivered .mdl is parsed with the root as its directory.
        if (url.endsWith(".mdl")) {
            try {
                DataInputStream dis = new DataInputStream(inStream);
                readModel("/", dis);
                dis.close();
            } catch (Exception ex) { }
        }
        else if (url.endsWith(".blz")) {
            Object obj = notice.payload;
            // The payload is the index given when the sheet was requested.
            int index=(Integer) obj;

            SpriteSheet imgSS;
            if (mainIndex >= 0 && index > 255) {
                // Group bits are dropped, so 515 becomes slot 3.
                index &= 255;
            }
            if ((obj = GameResources.modelCache.get(url)) != null) {
                imgSS = (SpriteSheet) obj;

                // A cached sheet fills the slot, and the bones are measured again.
                images[index] = imgSS;
                linkBones();
            } else {
                images[index] = new SpriteSheet();
                try {
                    DataInputStream dis = new DataInputStream(inStream);

                    images[index].load(dis);

                    // The sheet is cached, and then the bones are measured against it.
                    GameResources.modelCache.put(url, images[index]);
                    linkBones();
                    dis.close();
                } catch (Exception ex) {

                }

            }
        }
        else if (url.endsWith(".hmb")) {
            AnimModel mdl;
            // A cached .hmb model shares its bones, animations and sheets with this one. Otherwise
            // this model parses the data and caches itself under the name.
            if ((mdl = (AnimModel) GameResources.modelCache.get(url)) != null) {
                bones = mdl.bones;
                animations = mdl.animations;
                images = mdl.images;
            } else {
                ByteArrayInputStream modelStream = new ByteArrayInputStream(res_data);
                readFrom(modelStream);
                try {
                    modelStream.close();
                } catch (IOException ex) {
                }
                GameResources.modelCache.put(url, this);
            }
        }

        try {
            inStream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Clears the image of every part of every bone, then disposes of each non-null sheet; both
     * arrays stay assigned.
     */
    public final void resetCache() {
        if (bones != null) {
            int mass = bones.length;
            for (int i = 0; i < mass; i++) {
                Sprite sp = bones[i];
                int length = sp.parts.length;
                for (int j = 0; j < length; j++) { sp.parts[j].image = null;}
            }

        }
        if (images != null) {
            int length = images.length;
            for (int i = 0; i < length; i++)
                if (images[i] != null) images[i].dispose();

        }
    }

}
