package norvivex.notifications;

/**
 * Sound played for a local notification; DUMMY plays none.
 */
public enum NotificationSoud {
    DUMMY,
    NORMAL,
    WARNING,
    EMERGENCY
}
