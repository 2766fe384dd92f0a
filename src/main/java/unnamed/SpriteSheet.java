/*
 * Decodes a compact frame-set format read from a DataInputStream into LCDUI Images. load reads a
 * header and then either a packed atlas of independently encoded images, decoded at once, or a
 * palette plus per-frame index bytes, optional bit-packed high index bits and an optional
 * per-pixel alpha plane. getFrame turns a frame into an ARGB image on first request and caches it.
 * Once every frame is cached, the raw buffers are released. The bit reader state lives in instance
 * fields that are reset at the start of each getFrame call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /** 像素数据源 (每帧像素 byte[] ) */
    private byte[][] pixelData;
    /** 颜色索引高位数据 (每帧按位打包的 byte[] ) */
    private byte[][] alphaData;

    /**
     * Number of extra high index bits per pixel (0, 1, 2 or 4), or a value read directly from the
     * stream in the escape case.
     */
    private byte format;

    /** 调色板 */
    private byte[] palette;

    /** 帧 Image 数组 */
    public int frameCount;
    public Image[] frames;

    /** 帧尺寸数据 (width_0, height_0, width_1, height_1, ...) */
    private byte[] frameSizes;

    /**
     * A value of 1 means each frame carries an alpha plane; in atlas mode it holds 50 plus a byte
     * read from the stream.
     */
    private byte layout = -1;
    /**
     * Has the low format bits set, e.g. format 2 gives 0x03.
     */
    private byte alphaMask = 0;
    private int bitPos = 0;
    private byte bitBuffer = 0;
    private int paletteSize;
    private byte[][] alphaPlanes;
    private byte[] alphaStream;
    private byte[] indexData;
    private int alphaStreamPos;

    public final void load(DataInputStream stream) {
        try {
            byte header = stream.readByte();

            // 读取 format (bit 6-7)
            this.format = (byte) ((header >> 6) & 0x03);
            // Maps 3 to 4 so that the bit width divides 8; the refill in getFrame triggers only
            // when exactly 8 bits have been consumed.
            if (this.format == 3) this.format = 4;

            // 读取 layout (bit 4-5)
            this.layout = (byte) ((header >> 4) & 0x03);

            // 读取 paletteSize (12 bits: 4 bits from header + 8 bits from next byte)
            this.paletteSize = stream.readByte() & 0xFF;
            // Example: header 0x5A gives format 1, layout 1 and high nibble 0xA; a next byte of
            // 0x10 gives paletteSize 0xA10 = 2576.
            this.paletteSize |= (header & 0x0F) << 8;

            // paletteSize 为 0 表示 packed format, 需要额外的 format opcode
            if (this.paletteSize == 0) {
                // A zero palette size is an escape: the next byte sets the format, followed either
                // by an atlas or by a 16-bit palette size.
                this.format = stream.readByte();
                if (this.format == 9) {
                    // 打包图集模式: 直接读取帧数和独立编码的图像
                    this.layout = (byte) (50 + stream.readByte());
                    this.frameCount = stream.readByte() & 0xFF;
                    this.frames = new Image[this.frameCount];
                    for (int i = 0; i < this.frameCount; i++) {
                        // Each atlas image is prefixed by its unsigned 16-bit byte length.
                        byte[] imgData = new byte[stream.readShort() & 0xFFFF];
                        readFully(imgData, stream);
                        this.frames[i] = Image.createImage(imgData, 0, imgData.length);
                    }
                    // Atlas mode has no palette or pixel data, and every frame is already cached
                    // for getFrame.
                    return;
                }
                this.paletteSize = stream.readShort() & 0xFFFF;
            }

            // 读取调色板
            this.palette = new byte[this.paletteSize * 3];
            // Three bytes per palette entry, in R, G, B order.
            readFully(this.palette, stream);

            // 读取帧数
            this.frameCount = stream.readByte() & 0xFF;
            this.frames = new Image[this.frameCount];
            // Two bytes per frame, so each width and height is limited to 0..255.
            this.frameSizes = new byte[this.frameCount << 1];

            // 初始化数据数组和索引计数器
            int sizeIndex = 0;
            this.pixelData = new byte[this.frameCount][];
            if (this.layout == 1) this.alphaPlanes = new byte[this.frameCount][];
            if (this.format > 0) {
                this.alphaData = new byte[this.frameCount][];
                this.alphaMask = (byte) (0xFF >> (8 - this.format));
            }

            // 读取所有帧的数据
            for (int i = 0; i < this.frameCount; i++) {
                // 读取帧尺寸
                int frameWidth = stream.readByte() & 0xFF;
                this.frameSizes[sizeIndex] = (byte) frameWidth;
                int frameHeight = stream.readByte() & 0xFF;
                this.frameSizes[sizeIndex + 1] = (byte) frameHeight;
                sizeIndex += 2;

                // 读取像素索引
                this.pixelData[i] = new byte[frameWidth * frameHeight];
                readFully(this.pixelData[i], stream);

                // 读取颜色索引高位数据
                if (this.format > 0) {
                    // Rounds pixels times format bits up to whole bytes, e.g. a 10x10 frame at
                    // format 2 needs 200 bits, or 25 bytes.
                    this.alphaData[i] = new byte[(this.pixelData[i].length * this.format + 7) >> 3];
                    readFully(this.alphaData[i], stream);
                }

                // 读取 alpha 平面
                if (this.layout == 1) {
                    // One alpha byte per pixel.
                    this.alphaPlanes[i] = new byte[this.pixelData[i].length];
                    readFully(this.alphaPlanes[i], stream);
                }
            }

        } catch (Throwable e) {
            // Throws the caught Throwable unchanged, including a checked IOException, without load
            // declaring it.
            throw rethrow(e);
        }
    }

    /**
     * Repeats read until the array is full, because a single read may return fewer bytes than
     * requested.
     */
    public static void readFully(byte[] bytes, DataInputStream stream) throws IOException {
        int length = bytes.length;
        int bytesRead = 0;
        while (bytesRead < length) {
            bytesRead += stream.read(bytes, bytesRead, length - bytesRead);
        }
    }

    /**
     * 获取指定帧的 Image
     *
     * @param frameIndex 帧索引
     * @return 渲染后的 Image, 如果索引无效返回 null
     */
    public final Image getFrame(int frameIndex) {
        // 边界检查
        if (frameIndex < 0 || this.frames == null || frameIndex >= this.frames.length) {
            return null;
        }

        // 如果已缓存则直接返回
        if (this.frames[frameIndex] != null) {
            return this.frames[frameIndex];
        }

        // 缓存数据已被释放
        if (this.pixelData == null) {
            // After releaseBuffers, frames that were never cached can no longer be decoded.
            return null;
        }

        this.indexData = this.pixelData[frameIndex];
        if (this.format > 0) {
            this.alphaStream = this.alphaData[frameIndex];
        }

        // 获取帧尺寸
        int frameWidth = this.frameSizes[frameIndex << 1] & 0xFF;
        int frameHeight = this.frameSizes[(frameIndex << 1) + 1] & 0xFF;

        int[] rgbPixels = new int[frameWidth * frameHeight];

        // 是否有按位打包的颜色索引高位
        boolean hasAlpha = this.format > 0;
        if (hasAlpha) {
            // 初始化高位流的位读取器
            this.bitBuffer = this.alphaStream[0];
            this.alphaStreamPos = 1;
            this.bitPos = 0;
        }

        byte[] alphaArr = null;
        if (this.layout == 1) {
            alphaArr = this.alphaPlanes[frameIndex];
        }

        // 解码像素
        for (int i = 0; i < rgbPixels.length; i++) {
            int colorIndex = this.indexData[i] & 0xFF;

            // 读取高位并并入颜色索引
            if (hasAlpha) {
                // Bits are taken from the least significant end. Example at format 2: byte 0xB4
                // yields 00, 01, 11, 10 for four pixels in turn.
                int alpha = this.bitBuffer & this.alphaMask;

                // 消耗位缓冲
                this.bitBuffer >>= this.format;
                this.bitPos += this.format;

                // 缓冲区用完,加载下一个字节
                if ((this.bitPos == 8) && (this.alphaStreamPos < this.alphaStream.length)) {
                    this.bitBuffer = this.alphaStream[this.alphaStreamPos];
                    this.alphaStreamPos++;
                    this.bitPos = 0;
                }

                // 作为索引的高 8 位
                colorIndex |= (alpha & 0xFF) << 8;
            }

            // 从调色板取颜色
            if (colorIndex < this.paletteSize) {
                int paletteOffset = colorIndex * 3;
                int color = (this.palette[paletteOffset] & 0xFF) << 16 |
                        (this.palette[paletteOffset + 1] & 0xFF) << 8 |
                        (this.palette[paletteOffset + 2] & 0xFF);

                // layout=1 时使用单独的 alpha 数组
                if (this.layout == 1) {
                    // Shifting the byte by 24 moves its sign-extension bits out, so a stored 0xFF
                    // becomes alpha 255.
                    color |= (alphaArr[i] << 24);
                } else {
                    // 不透明
                    color |= 0xFF000000;
                }
                rgbPixels[i] = color;
            }

        }

        // 创建 RGB Image
        Image image = Image.createRGBImage(rgbPixels, frameWidth, frameHeight, true);

        // Cached here so that later calls for this frame return before any decoding.
        this.frames[frameIndex] = image;

        boolean allLoaded = true;
        int length = this.frames.length;
        for (int i = 0; i < length; i++) {
            if (this.frames[i] == null) {
                allLoaded = false;
                break;
            }
        }

        // Raw data is dropped only once every frame has been decoded.
        if (allLoaded) {
            // 释放不再需要的缓存数据
            this.releaseBuffers();
        }

        return image;
    }

    /**
     * 释放解码缓冲区,保留已转换的 Image
     */
    public final void releaseBuffers() {
        // Keeps frames; afterwards getFrame can only return images that are already cached.
        this.alphaPlanes = null;
        this.alphaData = null;
        this.pixelData = null;
        this.alphaStream = null;
        this.indexData = null;
        this.palette = null;
        this.frameSizes = null;
    }

    /**
     * 释放所有资源
     */
    public final void dispose() {
        if (this.frames == null) return;

        for (int i = 0, imgCount = this.frames.length; i < imgCount; i++) {
            this.frames[i] = null;
        }

        // After this, getFrame returns null for every index.
        this.frames = null;

        this.releaseBuffers();
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked because T is erased, so thrown is rethrown unchanged. The return
        // type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
