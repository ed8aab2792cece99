package norvivex.plugins.pluginmanager;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import norvivex.plugins.Plugin;

/**
 * Cells of the plugin manager's lists, showing each plugin by its name.
 */
public class PluginSettingsCellCallback implements Callback<ListView<Plugin>, ListCell<Plugin>> {
    @Override
    public ListCell<Plugin> call(ListView<Plugin> listView) {
        return new ListCell<Plugin>() {
            @Override
            protected void updateItem(Plugin plugin, boolean empty) {
                super.updateItem(plugin, empty);
                setText(empty || plugin == null ? null : plugin.getName());
            }
        };
    }
}
