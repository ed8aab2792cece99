package norvivex.server_notifications;

import java.util.List;

import norvivex.model.User;

public interface ServerNotificationCallback {
    /**
     * Called once the server reports the users a notification was delivered to.
     */
    void onNotificationSent(List<User> users);
}
