/*
 * Declares the callbacks a host implements to receive protocol events: channels and users being
 * added, removed or updated, errors, sync state, push-to-talk, plugin toggles, server settings and
 * identity, and server notifications sent or received.
 */
package norvivex.service;

import java.util.HashMap;
import java.util.List;

import norvivex.model.Channel;
import norvivex.model.User;

public interface NorvivexProtocolHost {
    void channelAdded(Channel channel);
    /**
     * Removals and updates pass only the numeric id, not the model object that additions pass.
     */
    void channelRemoved(int channelId);

    void setError(String errorKeyword, int errorCode);
    void setSynchronized(boolean isSynced);
    void userAdded(User user);
    void userRemoved(int userId);
    void userUpdated(int userId);
    void pttUpdate();
    /**
     * The flag tells whether the plugin of the given class is switched on or off.
     */
    void enablePlugin(boolean enablePlugin, Class plugin);
    void serverConfigChanged(String welcomeMessage, String appVersion);
    void serverIdReceived(int serverId);
    void onServerNotificationSent(long pktId, List<User> rcvrIds);
    void onServerNotificationReceived(String notifyKey, HashMap<String, String> notifyDetails, int senderNode);
    /**
     * Overload of the map form that carries the notification details as raw bytes.
     */
    void onServerNotificationReceived(String notifyKey, byte[] notifyDetails, int senderNode);
}
