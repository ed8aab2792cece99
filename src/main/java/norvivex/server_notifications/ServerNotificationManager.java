package norvivex.server_notifications;

import java.util.HashMap;
import java.util.List;

import norvivex.model.Channel;
import norvivex.model.User;

/**
 * Sends typed notifications through the server to users, channels or everyone, and hands the
 * received ones to the registered listeners.
 */
public interface ServerNotificationManager {
    void sendNotificationAll(String type, HashMap<String, String> config, ServerNotificationCallback... callback);

    void sendNotification(List<User> users, List<Channel> channels, String type, HashMap<String, String> config, ServerNotificationCallback... callback);

    void sendNotification(User user, String type, HashMap<String, String> config, ServerNotificationCallback... callback);

    void sendNotification(Channel channel, String type, HashMap<String, String> config, ServerNotificationCallback... callback);

    void sendNotificationAll(String type, byte[] data, ServerNotificationCallback... callback);

    void sendNotification(List<User> users, List<Channel> channels, String type, byte[] data, ServerNotificationCallback... callback);

    void sendNotification(User user, String type, byte[] data, ServerNotificationCallback... callback);

    void sendNotification(Channel channel, String type, byte[] data, ServerNotificationCallback... callback);

    void registerServerNotificationListener(ServerNotificationListener listener);

    void unregisterServerNotificationListener(ServerNotificationListener listener);
}
