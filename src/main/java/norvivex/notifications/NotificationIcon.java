/*
 * Loads a classpath image through this class's getResource and keeps it as an AWT Image; a path
 * that resolves to nothing is logged and turned into a RuntimeException, so construction fails
 * instead of yielding no icon.
 */
package norvivex.notifications;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A wrapper which checks if image path is valid
 */
class NotificationIcon {
    private static final Logger LOGGER = LogManager.getLogger(NotificationIcon.class.getName());
    private Image icon;

    public NotificationIcon(String imgPath) {
        makeIcon(imgPath);
    }

    public Image getIcon() {
        return icon;
    }

    private void makeIcon(String imgPath) {
        // A path starting with "/" is resolved from the classpath root.
        URL imageURL = getClass().getResource(imgPath);
        if (imageURL == null) {
            String description = String.format("Resource not found: %s", imgPath);
            LOGGER.error(description);
            throw new RuntimeException(description);
        }
        icon = new ImageIcon(imageURL, "").getImage();
    }
}
