/*
 * Notification priority levels whose toString gives display names; DUMMY has no case and yields an
 * empty string.
 */
package norvivex.notifications;

public enum NotificationPriority {
    NORMAL,
    WARNING,
    EMERGENCY,
    DUMMY;

    @Override
    public String toString() {
        switch (this) {
            case NORMAL:
                return "Normal";
            case WARNING:
                return "Warning";
            case EMERGENCY:
                return "Emergency";
        }
        return "";
    }
}
