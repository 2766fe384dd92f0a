package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 静态图片精灵 (Sprite Image)
 * <p>用于图片绘制，支持坐标偏移、镜像(左右翻转)与变换。</p>
 */
public class ImageSprite
{
    public short x;           // X 偏移量（支持镜像翻转取负值）
    public short y;           // Y 偏移量
    byte clipX;
    byte clipY;
    /**
     * The transform holds one of the eight rotate/mirror codes 0–7 and indexes flipMap.
     */
    byte transform;            // 变换码：Graphics 旋转常量 (Sprite.TRANS_*)
    public Image image;        // 精灵源图片 (可 null，表示用文字代替)

    /** 变换码重映射表，用于左右翻转时转换 transform 码 */
    private static byte[] flipMap = {2, 3, 0, 1, 5, 4, 7, 6};

    public ImageSprite()
    {
    }

    /**
     * 绘制精灵图片
     * <p>若未设置图片源则以文字方式绘制。支持 8 种变换码的旋转与翻转。</p>
     *
     * @param g       目标画布
     * @param x       绘制区域 X
     * @param y       绘制区域 Y
     * @param anchor  锚点常量（仅用于文字代替时）
     * @param mirrored 是否左右镜像（传入 true 获取翻转变体）
     */
    public void draw(Graphics g, int x, int y, int anchor, boolean mirrored)
    {
        if(image == null) {
            g.drawString("*", x + this.x, y + this.y, anchor);
            return;
        }

        byte t_transform = this.transform;
        int t_anchor = 20;
        int t_x = x + this.x;
        int t_y = y + this.y;
        // When mirrored, the x offset is subtracted and the anchor becomes 24 (TOP|RIGHT) instead
        // of 20 (TOP|LEFT), so the image stays on the same side of the origin.
        if(mirrored) {
            t_transform = flipMap[t_transform];
            t_anchor = 24;
            t_x = x - this.x;
        }

        // Transform 0 uses the cheaper drawImage. Any other code draws the whole image through
        // drawRegion.
        if(t_transform == 0) {
            g.drawImage(image, t_x, t_y, t_anchor);
            return;
        }

        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), t_transform, t_x, t_y, t_anchor);
    }

}
