/*
 * Classifies users and channels by the provider stored under their "br" config key, and supplies a
 * plugin that contributes no view, icon, protocol handler, settings or action views. The static
 * helpers read config from the model objects and, for the restricted checks, look channels up
 * through the channel manager in Globals.SERVICE. getResourceByName resolves localized text from a
 * bundle named after this package, loaded once for the app locale. enable and disable only flip
 * the inherited enabled flag.
 */
package norvivex.plugins.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.service.ProtocolProvider;
import norvivex.settings.SettingsPresenter;

public class BridgePlugin extends Plugin {

    private static final Logger LOGGER = LogManager.getLogger(BridgePlugin.class.getName());
    private static final String RESOURCE_BASE_NAME = BridgePlugin.class.getPackage().getName() + ".bridgePlugin";
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());
    private static final String SERVER_CONFIG_PATH = "/config/server-config-pro.config";
    private static final String USER_CONFIG_PATH = "/config/user-config-pro.config";

    /**
     * Falls back to the key itself when the bundle lacks it, because getString throws for a
     * missing key; for example, a bundle without "title" makes getName return "title".
     */
    public static String getResourceByName(String key) {
        try {
            return (BUNDLE != null) ? BUNDLE.getString(key) : key;
        } catch (Exception ex) {
            return key;
        }
    }

    /**
     * True only for a bridge channel whose "bridge_attached" config is exactly "0". A missing key
     * defaults to "-1" and so gives false, as do server channels and null.
     */
    public static boolean isChannelFromBridgeAndNotAttached(Channel channel) {
        if (channel == null) {
            return false;
        }
        // a channel not provided by the server comes from a bridge
        boolean isChannelFromBridge = !isChannelFromServer(channel);
        if (isChannelFromBridge) {
            String bridgeAttached = channel.getConfigOrDefault("bridge_attached", "-1");
            return bridgeAttached.equals("0");
        }
        return false;
    }

    public static boolean isUserFromServer(User user) {
        // A null user or a blank "br" value counts as coming from the server, as does the
        // TlsNorvivex provider.
        String provider = user != null ? user.getConfig("br") : null;
        return StringUtils.isBlank(provider) || ProviderType.TlsNorvivex.getValue().equals(provider);
    }

    /**
     * Same rule as isUserFromServer, applied to a channel: a null channel or a blank "br" also
     * counts as coming from the server.
     */
    public static boolean isChannelFromServer(Channel channel) {
        String provider = channel != null ? channel.getConfig("br") : null;
        return StringUtils.isBlank(provider) || ProviderType.TlsNorvivex.getValue().equals(provider);
    }

    /**
     * Looks the id up through the channel manager, so an unknown id yields false rather than an
     * error.
     */
    public static boolean isRestrictedChannel(int channelId) {
        Channel channel = Globals.SERVICE.getChannalManager().getChannel(channelId);
        if (channel != null) {
            return isRestrictedChannel(channel);
        }
        return false;
    }

    /**
     * The channel must be non-null, since its config is read directly. The same eight provider
     * types are tested for the channel and its parent, and a parent that cannot be found counts as
     * unrestricted. For example, a TetraDamm channel under a parent with a blank "br" is
     * restricted, while a DmrHytera channel under a TetraHytera parent is not, so only the top
     * channel of a run of restricted providers reports true.
     */
    public static boolean isRestrictedChannel(Channel channel) {
        String provider = channel.getConfig("br");
        Channel parentChannel = Globals.SERVICE.getChannalManager().getChannel(channel.getParentId());
        String parentChannelProvider = parentChannel != null ? parentChannel.getConfig("br") : null;
        boolean isParentChannelRestricted = parentChannel != null && (
                ProviderType.TetraDamm.getValue().equals(parentChannelProvider)
                        || ProviderType.TetraHytera.getValue().equals(parentChannelProvider)
                        || ProviderType.TetraPeiSepura.getValue().equals(parentChannelProvider)
                        || ProviderType.DmrHytera.getValue().equals(parentChannelProvider)
                        || ProviderType.Web.getValue().equals(parentChannelProvider)
                        || ProviderType.MototrboXCMP.getValue().equals(parentChannelProvider)
                        || ProviderType.KenwoodNxdn.getValue().equals(parentChannelProvider)
                        || ProviderType.KenwoodNxdnT.getValue().equals(parentChannelProvider));
        // returns true only if current channel is restricted and parent channel is not
        return (ProviderType.TetraDamm.getValue().equals(provider)
                || ProviderType.TetraHytera.getValue().equals(provider)
                || ProviderType.TetraPeiSepura.getValue().equals(provider)
                || ProviderType.DmrHytera.getValue().equals(provider)
                || ProviderType.Web.getValue().equals(provider)
                || ProviderType.MototrboXCMP.getValue().equals(provider)
                || ProviderType.KenwoodNxdn.getValue().equals(provider)
                || ProviderType.KenwoodNxdnT.getValue().equals(provider)) && !isParentChannelRestricted;
    }

    /**
     * Only an exact TetraPeiSepura provider matches, so a null user or a blank value gives false,
     * unlike isUserFromServer.
     */
    public static boolean isUserFromSepuraBridge(User user) {
        String provider = user != null ? user.getConfig("br") : null;
        return ProviderType.TetraPeiSepura.getValue().equals(provider);
    }

    /**
     * A weight of 1000 places this plugin after lower-weight plugins when they are sorted through
     * Plugin.compareTo.
     */
    public BridgePlugin() {
        super();
        mWeight = 1000;
    }

    @Override
    public void onBeforeConnected(ProtocolProvider provider) {
        if ("WUNDERKIND-TR".equals("WUNDERKIND-TRPro")) {
            setupServerConfigFromLocal();
        }
    }

    @Override
    public void onConnected() {
        if ("WUNDERKIND-TR".equals("WUNDERKIND-TRPro")) {
            User user = Globals.SERVICE.getUserManager().getCurrentUser();
            if (user != null) {
                setupCurrentUserConfigFromLocal(user);
            }
        }
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    /**
     * The display name comes from the "title" bundle key, or is the key itself if the bundle lacks
     * it.
     */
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

    /**
     * enable and disable only toggle the flag that isEnabled reads; no other state is set up or
     * torn down.
     */
    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    private void setupServerConfigFromLocal() {
        InputStreamReader isr = new InputStreamReader(this.getClass().getResourceAsStream(SERVER_CONFIG_PATH));
        String line;
        try (BufferedReader br = new BufferedReader(isr)) {
            while ((line = br.readLine()) != null) {
                final String[] split = line.split("=");
                if (split.length == 2) {
                    Platform.runLater(() -> Globals.SERVICE.getServerManager().putConfigSilent(split[0], split[1]));
                }
            }
        } catch (IOException e) {
            LOGGER.error(String.format("Can't read local server config: '%s'.", ExceptionUtils.buildStackTrace(e)));
        }
    }

    private void setupCurrentUserConfigFromLocal(User user) {
        InputStreamReader isr = new InputStreamReader(this.getClass().getResourceAsStream(USER_CONFIG_PATH));
        String line;
        try (BufferedReader br = new BufferedReader(isr)) {
            while ((line = br.readLine()) != null) {
                final String[] split = line.split("=");
                if (split.length == 2) {
                    user.putConfigPrivate(split[0], split[1]);
                }
            }
        } catch (IOException e) {
            LOGGER.error(String.format("Can't read current user config: '%s'.", ExceptionUtils.buildStackTrace(e)));
        }
    }
}
