package norvivex.server_notifications;

import java.util.HashMap;

public interface ServerNotificationListener {
    void onServerNotificationReceived(String type, HashMap<String, String> config, int userId);

    void onServerNotificationReceived(String type, byte[] data, int userId);
}
