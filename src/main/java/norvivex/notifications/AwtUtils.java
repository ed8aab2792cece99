package norvivex.notifications;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;

public class AwtUtils {

    /**
     * Copies the image into a new ARGB image that can be drawn on.
     */
    public static BufferedImage toBufferedImage(Image image) {
        BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return result;
    }

    public static javafx.scene.image.Image awtImageToFx(Image image) {
        return SwingFXUtils.toFXImage(toBufferedImage(image), null);
    }
}
