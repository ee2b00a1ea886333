package hal8999.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Loads images completely before returning them, so that they can be drawn at once.
 */
public final class ImageLoader {
    private ImageLoader() {}

    /**
     * Waits until the image is loaded and returns a copy to draw on; null if it cannot be loaded.
     */
    public static BufferedImage fromImage(Image image, Component c) {
        MediaTracker tracker = new MediaTracker(c);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (tracker.isErrorID(0) || image.getWidth(null) <= 0) {
            Log.warn("Image", "cannot load " + image);
            return null;
        }
        BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = b.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return b;
    }

    public static BufferedImage fromFile(String path, Component c) {
        return fromImage(Toolkit.getDefaultToolkit().getImage(path), c);
    }
}
