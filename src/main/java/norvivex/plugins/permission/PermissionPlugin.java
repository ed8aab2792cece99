/*
 * Keeps the server-reported permission mask of each channel and answers whether the user may
 * enter, speak or listen there. While enabled it observes channels and sends a PermissionQuery for
 * each added channel. PermissionProtocolHandler parses the reply and calls onPermissionsReceived,
 * which caches the mask and passes the channel id to each PermissionObserver. Observers then call
 * the can* checks to read the new state.
 */
package norvivex.plugins.permission;

import de.vontis.vontis.NorvivexProto;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.service.MessageType;
import norvivex.service.ProtocolProvider;
import norvivex.service.NorvivexService;
import norvivex.settings.SettingsPresenter;

public class PermissionPlugin extends Plugin implements NorvivexService.ChannelObserver {

    private static final Logger LOGGER = LogManager.getLogger(PermissionPlugin.class.getName());

    private static final String RESOURCE_BASE_NAME = PermissionPlugin.class.getPackage().getName().concat(".permissionPlugin");
    /**
     * The bundle is loaded when the class loads; getResourceByName copes with a null bundle by
     * returning the key.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * Bit masks that canEnter, canSpeak and canListen test against a channel's permission mask.
     */
    private static final int PERMISSION_ENTER = 0x0000_0004;

    private static final int PERMISSION_SPEAK = 0x0000_0008;

    private static final int PERMISSION_LISTEN = 0x0000_0010;

    /**
     * Maps a channel id to its last reported permission mask; a later answer for the same channel
     * replaces the earlier one.
     */
    private final Map<Integer, Integer> permissions = new ConcurrentHashMap<>();

    /**
     * Copy-on-write list, so an observer can add or remove observers while being notified without
     * breaking the loop.
     */
    private final List<PermissionObserver> observers = new CopyOnWriteArrayList<>();

    public static String getResourceByName(String name) {
        try {
            // Any lookup failure, such as a missing key, yields the key itself as the text.
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception exception) {
            return name;
        }
    }

    public PermissionPlugin() {
        mWeight = 1000;
    }

    @Override
    public void onBeforeConnected(ProtocolProvider protocolProvider) {
        // Adds a new handler bound to this plugin to the provider, so server answers reach
        // onPermissionsReceived.
        protocolProvider.addProtocolHandler(new PermissionProtocolHandler(this));
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public void enable() {
        // Registering makes each new channel trigger a permission query through onChannelAdded.
        Globals.SERVICE.getChannalManager().registerChannelObserver(this);
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        Globals.SERVICE.getChannalManager().unregisterChannelObserver(this);
        // Cached masks and observers are dropped, so after a later enable every check reads false
        // until fresh answers arrive, and observers must register again.
        permissions.clear();
        observers.clear();
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    public boolean canEnter(int channelId) {
        int permissions = getPermissions(channelId);
        // Example: mask 0x0C gives 0x0C & 0x04 = 4, so entering is allowed, while 0x0C & 0x10 = 0
        // makes canListen false.
        return (permissions & PERMISSION_ENTER) > 0;
    }

    public boolean canSpeak(int channelId) {
        int permissions = getPermissions(channelId);
        return (permissions & PERMISSION_SPEAK) > 0;
    }

    public boolean canListen(int channelId) {
        int permissions = getPermissions(channelId);
        return (permissions & PERMISSION_LISTEN) > 0;
    }

    public void addObserver(PermissionObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(PermissionObserver observer) {
        observers.remove(observer);
    }

    public void onPermissionsReceived(int channelId, int permissions) {
        // The mask is stored before observers are notified, so an observer that calls canSpeak
        // from its callback sees the new value.
        this.permissions.put(channelId, permissions);
        for (PermissionObserver observer : observers) {
            observer.onPermissionsChanged(channelId);
        }
    }

    private int getPermissions(int channelId) {
        // Unknown channels read as mask 0, so every check returns false until the server has
        // answered.
        if (permissions.containsKey(channelId)) {
            return permissions.get(channelId);
        } else {
            return 0;
        }
    }

    @Override
    public void onChannelAdded(Channel channel) {
        if (channel == null) {
            return;
        }
        // Ask the server for this channel's permissions; the answer arrives in PermissionProtocolHandler
        NorvivexProto.PermissionQuery.Builder builder = NorvivexProto.PermissionQuery.newBuilder();
        builder.setChannelId(channel.getId());
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.PermissionQuery, builder);
    }

    @Override
    public void onChannelUpdated(Channel channel) {

    }

    @Override
    public void onChannelRemoved(Channel channel) {
    }

}
