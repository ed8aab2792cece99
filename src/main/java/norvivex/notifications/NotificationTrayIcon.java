package norvivex.notifications;

import java.awt.Image;
import java.awt.TrayIcon;

/**
 * Tray icon that keeps the count of notifications it shows.
 */
public class NotificationTrayIcon extends TrayIcon {
    private int count;

    public NotificationTrayIcon(Image image) {
        super(image);
        setImageAutoSize(true);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
