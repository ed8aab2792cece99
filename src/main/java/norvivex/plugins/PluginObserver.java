package norvivex.plugins;

/**
 * Told by the plugin manager when a plugin is enabled or disabled.
 */
public interface PluginObserver {
    void pluginEnabled(Plugin plugin);

    void pluginDisabled(Plugin plugin);
}
