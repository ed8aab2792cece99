/*
 * Keeps one system tray icon per NotificationsType, created on first use and added to the tray,
 * and repaints it with a counter badge as counts rise, fall or are cleared. Each icon stores its
 * own count, while one shared ImageWithCounter renders the badge image that updateIcons pushes to
 * the icon, so getNotificationsCount and every repaint follow the count last set or changed for
 * any type. Without system tray support tray stays null, no icon is created, and the type-specific
 * calls return null or do nothing. The no-argument overloads act on AAA.
 */
package norvivex.notifications;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

public class NotificationOSManager {
    private static final Logger LOGGER = LogManager.getLogger(NotificationOSManager.class.getName());

    private Map<NotificationsType, NotificationTrayIcon> trayIconsHash;
    private SystemTray tray;

    /**
     * The same rendered image is set on every tray icon; its count is overwritten by
     * setNotificationsCount and reset to 0 by deleteNotification.
     */
    private ImageWithCounter imageWithCounter = new ImageWithCounterImpl(new NotificationIcon("/img/tray/n_16.png").getIcon());

    public enum NotificationsType { AAA, BBB, CCC }

    /**
     * The holder class is initialised on first access, so getInstance builds the shared instance
     * lazily and once, by the JVM's class-initialisation guarantee.
     */
    public static class SingletonHolder {
        public static final NotificationOSManager HOLDER_INSTANCE = new NotificationOSManager();
    }

    public NotificationOSManager() {
        clearHash();
        // On this path tray stays null.
        if (!SystemTray.isSupported()) {
            LOGGER.warn("SystemTray is not supported");
            return;
        }
        tray = SystemTray.getSystemTray();
    }

    public static NotificationOSManager getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    public void setNotificationsCount(int count) {
        setNotificationsCount(NotificationsType.AAA, count);
    }

    /**
     * Map entries exist only after tray.add succeeded, which is why later methods can call
     * tray.remove on any mapped icon. If adding fails, the new icon is still given the count and
     * returned but is not stored, so the next call creates another.
     */
    public NotificationTrayIcon setNotificationsCount(NotificationsType notificationType, int count) {
        if (tray == null) {
            return null;
        }
        NotificationTrayIcon nti;
        if (trayIconsHash.containsKey(notificationType)) {
            nti = trayIconsHash.get(notificationType);
        } else {
            nti = new NotificationTrayIcon(new NotificationIcon("/img/tray/n_16.png").getIcon());
            try {
                tray.add(nti);
                trayIconsHash.put(notificationType, nti);
            } catch (AWTException e) {
                LOGGER.error(String.format("TrayIcon could not be added. %s", ExceptionUtils.buildStackTrace(e)));
            }
        }
        nti.setCount(count);
        imageWithCounter.setCount(count);
        updateIcons(nti);
        return nti;
    }

    public void increaseNotificationsCount() {
        increaseNotificationsCount(NotificationsType.AAA);
    }

    /**
     * Counts one more notification and shows it as the tray icon's balloon; without a system tray
     * it does nothing.
     */
    public void increaseNotificationsCount(String balloonCaption, String balloonText) {
        if (tray != null) {
            increaseNotificationsCount(NotificationsType.AAA).displayMessage(balloonCaption, balloonText, TrayIcon.MessageType.INFO);
        }
    }

    /**
     * For an existing type the returned icon is the map entry that setNotificationsCount just
     * updated, e.g. count 3 becomes 4. Without a tray this returns null.
     */
    public NotificationTrayIcon increaseNotificationsCount(NotificationsType notificationType) {
        NotificationTrayIcon nti;
        if (trayIconsHash.containsKey(notificationType)) {
            nti = trayIconsHash.get(notificationType);
            setNotificationsCount(notificationType, (nti.getCount() + 1));
        } else {
            nti = setNotificationsCount(notificationType, 1);
        }
        return nti;
    }

    public void decreaseNotificationsCount() {
        decreaseNotificationsCount(NotificationsType.AAA);
    }

    public void decreaseNotificationsCount(NotificationsType notificationType) {
        if (!trayIconsHash.containsKey(notificationType)) {
            return;
        }
        NotificationTrayIcon nti = trayIconsHash.get(notificationType);
        // Stops at zero; the shared image is decremented by one from its own count rather than set
        // to this icon's count.
        if (nti.getCount() > 0) {
            nti.setCount(nti.getCount() - 1);
            imageWithCounter.decrement();
        }
        updateIcons(nti);
    }

    public void deleteNotification() {
        deleteNotification(NotificationsType.AAA);
    }

    public void deleteNotification(NotificationsType notificationType) {
        if (!trayIconsHash.containsKey(notificationType)) {
            return;
        }
        NotificationTrayIcon nti = trayIconsHash.get(notificationType);
        // The plain image is pushed before the icon leaves the map and the tray.
        imageWithCounter.setCount(0);
        updateIcons(nti);
        trayIconsHash.remove(notificationType);
        tray.remove(nti);
    }

    public int getNotificationsCount() {
        return imageWithCounter.getCount();
    }

    private void updateIcons(NotificationTrayIcon nti) {
        nti.setImage(imageWithCounter.getImage());
    }

    private void addImageWithCounter(ObservableList<Image> icons, String imagePath) {
        ImageWithCounter imageWithCounter = new ImageWithCounterImpl(new NotificationIcon(imagePath).getIcon());
        imageWithCounter.setCount(this.imageWithCounter.getCount());
        icons.add(AwtUtils.awtImageToFx(imageWithCounter.getImage()));
    }

    private void clearHash() {
        if (trayIconsHash != null) {
            trayIconsHash.clear();
        } else {
            trayIconsHash = new HashMap<>();
        }
    }
}
