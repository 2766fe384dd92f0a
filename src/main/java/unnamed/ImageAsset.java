package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds one image decoded from Config.mapData, shared through static fields.
 */
public final class ImageAsset {

    public static Image image;

    public static boolean loaded;

    /** Default width (120). */
    public int defaultWidth = 120;

    /** Default height (85). */
    public int defaultHeight = 85;

    /** Width of the currently loaded image, or 0 if none. */
    public int imageWidth;

    /** Height of the currently loaded image, or 0 if none. */
    public int imageHeight;

    public int offsetX;

    public int offsetY;

    public static int frameCount;

    public static ImageAsset instance;

    /**
     * Decodes the image data and stores the resulting image and
     * dimensions. No-op if the image has already been loaded.
     */
    public static void loadImage() {
        // Decodes at most once. An empty or null source leaves image null, so the next call tries
        // again.
        if (image != null) return;
        byte[] bytes = CameraManager.mapData;
        if (bytes == null || bytes.length == 0) return;
        try {
            InputStream stream = new ByteArrayInputStream(bytes);
            image = Image.createImage(stream);
            stream.close();
            // instance must already be set, or this line throws NullPointerException after the
            // image has been assigned.
            instance.imageWidth = image.getWidth();
            instance.imageHeight = image.getHeight();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
