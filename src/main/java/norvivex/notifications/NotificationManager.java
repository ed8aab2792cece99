package norvivex.notifications;

public interface NotificationManager {
    /**
     * Destinations are bit flags to be OR-ed, e.g. DESTINATION_SOUND | DESTINATION_OS = 0b101 = 5
     * targets both.
     */
    int DESTINATION_SOUND = 0b1;
    int DESTINATION_DC = 0b10;
    int DESTINATION_OS = 0b100;

    /**
     * sends a notification to a destination
     *
     * @param notificationPriority priority of notification {@link NotificationPriority}
     * @param destination          a destination of notification, uses flags: DESTINATION_SOUND, DESTINATION_DC, DESTINATION_OS
     * @param text                 a text of notification
     * @param args                 a list of optional arguments
     */
    void sendNotification(NotificationPriority notificationPriority, int destination, String text, Object... args);
}
