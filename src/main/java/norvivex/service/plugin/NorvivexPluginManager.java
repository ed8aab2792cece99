/*
 * Builds one instance of each configured plugin class and gates it on three checks: local config,
 * server settings and, for some classes, the current user's config. Lifecycle calls must come in
 * this order: onBeforeConnected, onConnected, onBeforeDisconnected, onDisconnected.
 * onBeforeConnected stores the protocol provider that enabling and disabling use. Enabling
 * registers a plugin's protocol handler, keeps it in a sorted list and notifies observers;
 * disabling undoes the same steps.
 */
package norvivex.service.plugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.Plugin;
import norvivex.plugins.PluginObserver;
import norvivex.plugins.encryption.EncryptionPlugin;
import norvivex.plugins.mute.MutePlugin;
import norvivex.service.ProtocolProvider;
import norvivex.service.NorvivexService;

public class NorvivexPluginManager {
    private static final Logger LOGGER = LogManager.getLogger(NorvivexPluginManager.class.getName());
    private final PluginConfig pluginConfig;
    private final NorvivexService.UserManager userManager;
    /**
     * One instance per configured class in config-file order, including classes the config marks
     * false.
     */
    private final Map<Class<? extends Plugin>, Plugin> plugins;
    /**
     * Kept sorted by the plugins' natural order; the copy-on-write list lets readers iterate a
     * stable snapshot.
     */
    private final List<Plugin> enabledPlugins = new CopyOnWriteArrayList<Plugin>();
    /**
     * Each observer is both key and value, so adding one twice keeps a single entry.
     */
    private final Map<Object, PluginObserver> observers = new ConcurrentHashMap<Object, PluginObserver>();
    private final PluginConfigChangeListener pluginConfigChangeListener = new PluginConfigChangeListener();

    private ProtocolProvider protocolProvider;
    private boolean enabled;

    public NorvivexPluginManager(PluginConfig pluginConfig,
                               NorvivexService.UserManager userManager) {
        this.pluginConfig = pluginConfig;
        this.userManager = userManager;
        this.plugins = buildPlugins();
    }

    public void onBeforeConnected(ProtocolProvider protocolProvider) {
        // Sets the provider that enablePlugin needs, so this must precede onConnected.
        enable(protocolProvider);
        plugins.values().forEach(plugin -> plugin.onBeforeConnected(protocolProvider));
    }

    public void onConnected() {
        plugins.values().forEach(Plugin::onConnected);
        updatePluginStates();
        pluginConfigChangeListener.start();
    }

    public void onBeforeDisconnected() {
        // Stopping the listener first keeps user config changes from enabling plugins during
        // teardown.
        pluginConfigChangeListener.stop();
        plugins.values().forEach(Plugin::onBeforeDisconnected);
        disable();
    }

    public void onDisconnected() {
        plugins.values().forEach(Plugin::onDisconnected);
    }

    private void enable(ProtocolProvider protocolProvider) {
        this.protocolProvider = protocolProvider;
        this.enabled = true;
    }

    private void disable() {
        if (!enabled) {
            return;
        }

        // Runs while protocolProvider is still set, since disablePlugin uses it.
        for (Plugin p : plugins.values()) {
            disablePlugin(p.getClass());
        }

        observers.clear();
        protocolProvider = null;
        enabled = false;
    }

    public void enablePlugin(Class<? extends Plugin> clazz) {
        Plugin plugin = plugins.get(clazz);
        // No-op outside a connection, for an unconfigured class or an already enabled plugin; the
        // config gates are not checked here.
        if (!enabled || plugin == null || plugin.isEnabled()) {
            return;
        }

        plugin.enable();

        // The plugin is enabled before its handler is registered; disablePlugin removes the
        // handler before disabling.
        protocolProvider.addProtocolHandler(plugin.getProtocolHandler());
        addEnabledPlugin(plugin);
        notifyEnabled(plugin);
    }

    public void disablePlugin(Class<? extends Plugin> clazz) {
        Plugin plugin = plugins.get(clazz);
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }

        protocolProvider.removeProtocolHandler(plugin.getProtocolHandler());
        removeEnabledPlugin(plugin);

        plugin.disable();

        notifyDisabled(plugin);
    }

    public void restartPlugin(Class<? extends Plugin> clazz) {
        Plugin plugin = plugins.get(clazz);
        if (plugin == null) {
            return;
        }

        // The re-enable is limited only by the manager's flag, not by the config gates.
        disablePlugin(clazz);
        enablePlugin(clazz);
    }

    public void onSettingsChanged() {
        updatePluginStates();
    }

    public void onUserConfigChanged() {
        // Only the classes with a user config key (MutePlugin, EncryptionPlugin) are re-evaluated.
        Set<Class<? extends Plugin>> pluginsToUpdate = getUserConfigKeys().keySet();

        for (Class<? extends Plugin> clazz : pluginsToUpdate) {
            updatePluginState(clazz);
        }
    }

    public void addPluginObserver(PluginObserver observer) {
        if (observer == null) {
            return;
        }

        observers.put(observer, observer);

        // A new observer is told at once about plugins that are already enabled.
        for (Plugin plugin : plugins.values()) {
            if (plugin.isEnabled()) {
                observer.pluginEnabled(plugin);
            }
        }
    }

    public void removePluginObserver(PluginObserver observer) {
        observers.remove(observer);
    }

    public <T> T getPlugin(Class<T> clazz) {
        // Returns null for a class that was not configured.
        return clazz.cast(plugins.get(clazz));
    }

    public List<Plugin> getEnabledPlugins() {
        return enabledPlugins;
    }

    public NorvivexPluginManagerSettings getSettings() {
        return NorvivexDC.SETTINGS.getSettings(NorvivexPluginManagerSettings.class);
    }

    private void updatePluginState(Class<? extends Plugin> clazz) {
        boolean allowedByConfig = isAllowedByLocalConfig(clazz);
        boolean allowedByUserConfig = isAllowedByUserConfig(clazz);
        boolean allowedBySettings = isAllowedBySettings(clazz);

        // A plugin is enabled only when all three gates agree; otherwise it is disabled.
        if (allowedByConfig && allowedBySettings && allowedByUserConfig) {
            enablePlugin(clazz);
        } else {
            disablePlugin(clazz);
        }
    }

    private void updatePluginStates() {
        for (Class<? extends Plugin> clazz : pluginConfig.getAll()) {
            updatePluginState(clazz);
        }
    }

    private Map<Class<? extends Plugin>, Plugin> buildPlugins() {
        Map<Class<? extends Plugin>, Plugin> plugins = new LinkedHashMap<Class<? extends Plugin>, Plugin>();
        try {
            for (Class<? extends Plugin> clazz : pluginConfig.getAll()) {
                // Uses the no-arg constructor; any failure is logged and aborts construction of
                // the manager.
                Plugin plugin = clazz.newInstance();
                plugins.put(clazz, plugin);
            }

            return plugins;
        } catch (Exception exc) {
            LOGGER.error(String.format("Unable to create plugin. %s", ExceptionUtils.buildStackTrace(exc)));
            throw new RuntimeException();
        }
    }

    private void notifyEnabled(Plugin plugin) {
        for (PluginObserver pluginObserver : observers.values()) {
            pluginObserver.pluginEnabled(plugin);
        }
    }

    private void notifyDisabled(Plugin plugin) {
        for (PluginObserver pluginObserver : observers.values()) {
            pluginObserver.pluginDisabled(plugin);
        }
    }

    private void addEnabledPlugin(Plugin plugin) {
        // Requires Plugin to be Comparable; a miss such as -3 becomes insertion point 2.
        int pos = Collections.binarySearch(enabledPlugins, plugin);
        if (pos < 0) {
            pos = -pos - 1;
        }

        enabledPlugins.add(pos, plugin);
    }

    private void removeEnabledPlugin(Plugin plugin) {
        int pos = enabledPlugins.indexOf(plugin);
        if (pos < 0) {
            return;
        }

        enabledPlugins.remove(pos);
    }

    public boolean isAllowedByLocalConfig(Class clazz) {
        return pluginConfig.isAllowed(clazz);
    }

    public boolean isAllowedByUserConfig(Class clazz) {
        Map<Class<? extends Plugin>, String> userConfigKeys = getUserConfigKeys();
        if (userConfigKeys.containsKey(clazz)) {
            // The value must be exactly "1"; with no current user the default "0" disallows the
            // plugin.
            return getUserConfigOrDefault(userConfigKeys.get(clazz), "0").equals("1");
        }

        // Classes without a user key are not restricted by user config.
        return true;
    }

    private boolean isAllowedBySettings(Class clazz) {
        return getSettings().canPluginBeEnabled(clazz);
    }

    private Map<Class<? extends Plugin>, String> getUserConfigKeys() {
        Map<Class<? extends Plugin>, String> userConfigKeys = new HashMap<Class<? extends Plugin>, String>();
        userConfigKeys.put(MutePlugin.class, "allow_mute");
        userConfigKeys.put(EncryptionPlugin.class, "ae2e");

        return userConfigKeys;
    }

    private String getUserConfigOrDefault(String key, String defaultValue) {
        User currentUser = userManager.getCurrentUser();
        return currentUser != null ? currentUser.getConfigOrDefault(key, defaultValue) : defaultValue;
    }
}
