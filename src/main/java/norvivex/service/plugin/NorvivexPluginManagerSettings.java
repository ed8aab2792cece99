/*
 * Stores a JSON object in one application setting that maps plugin classes to whether they may be
 * enabled. Absent entries count as allowed. It also lists the fixed plugins that pass the user and
 * local gates.
 */
package norvivex.service.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import norvivex.Globals;
import norvivex.plugins.Plugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.inputdevices.InputDevicesPlugin;
import norvivex.plugins.mute.MutePlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.settings.Settings;

public class NorvivexPluginManagerSettings extends Settings {
    private static final int SETTINGS_ID = 0;
    private static final String SETTING_NAME = "enablePlugins";

    public NorvivexPluginManagerSettings() {
        // The default "{}" restricts no plugin; the validator accepts any value.
        registerSetting(SETTINGS_ID, SETTING_NAME, "{}", value -> true);
    }

    public boolean save(Map<Class<? extends Plugin>, Boolean> save) {
        JSONObject pluginObject = new JSONObject();

        for (Map.Entry<Class<? extends Plugin>, Boolean> entry : save.entrySet()) {
            // The key is Class.toString(), such as "class a.b.C"; the values are "true"/"false"
            // strings, which org.json getBoolean accepts.
            pluginObject.put(entry.getKey().toString(), entry.getValue().toString());
        }

        // The whole object is replaced, so classes missing from the map become allowed again.
        return putApplicationSetting(SETTINGS_ID, pluginObject.toString());
    }

    public boolean canPluginBeEnabled(Class<? extends Plugin> clazz) {
        String json = getApplicationSetting(SETTINGS_ID);
        JSONObject jsonObject = new JSONObject(json);

        String clazzName = clazz.toString();
        return !jsonObject.has(clazzName) || jsonObject.getBoolean(clazzName);
    }

    public List<Plugin> getPluginList() {
        List<Class<? extends Plugin>> classes = new ArrayList<>();
        classes.add(MutePlugin.class);
        classes.add(InputDevicesPlugin.class);
        classes.add(DGUCPlugin.class);
        classes.add(RecordPlugin.class);

        List<Plugin> plugins = new ArrayList<>();
        NorvivexPluginManager pluginManager = Globals.SERVICE.getPluginManager();

        for (Class<? extends Plugin> clazz : classes) {
            // The settings gate is not applied here; the local check passes only configured
            // classes, so getPlugin finds an instance.
            if (pluginManager.isAllowedByUserConfig(clazz) && pluginManager.isAllowedByLocalConfig(clazz)) {
                plugins.add(pluginManager.getPlugin(clazz));
            }
        }

        return plugins;
    }
}
