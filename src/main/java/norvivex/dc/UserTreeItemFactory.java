/*
 * Keeps static state shared by all user rows: a sorted list of enabled plugins, one shared context
 * menu, the menu items each plugin contributed, and weak references to the rows it creates.
 * enablePlugin turns each action view a plugin supplies into a menu item whose graphic is the view
 * itself. updateContextMenu then lets every view update for a given user and copies its visibility
 * onto the item, and dissablePlugin removes the plugin's items again. initFactory resets all of
 * this state.
 */
package norvivex.dc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.Plugin;
import norvivex.plugins.UserActionView;

public class UserTreeItemFactory {

    /**
     * Used as a weak set: values are always null, and a row's entry disappears once nothing else
     * holds the row.
     */
    private static final WeakHashMap<UserTreeItemComponent, Object> sObjects           = new WeakHashMap<>();
    private static final List<Plugin>                               sPlugins           = new ArrayList<>();
    private static final ContextMenu                                contextMenu        = new ContextMenu();
    private static final Map<Plugin, List<MenuItem>>                pluginMenuItems    = new ConcurrentHashMap<>();                    // plugin MenuItems for easy removal from contextMenu

    /**
     * Updates context menu based on user state
     * 
     * @param user the user for which context menu is built
     */
    public static void updateContextMenu(User user) {
        UserActionView av = null;
        // Items added by enablePlugin carry their UserActionView as graphic; an item with no
        // graphic is skipped.
        for (final MenuItem menuItem : contextMenu.getItems()) {
            av = (UserActionView) menuItem.getGraphic();
            if (av != null) {
                av.update(user);

                // Copying the view's visibility onto the item hides actions that the view marked
                // invisible for this user during update.
                menuItem.setVisible(((Node) av).isVisible());
            }
        }
    }

    /**
     * Initializes factory
     */
    public static void initFactory() {
        // The plugin list, the weak set, the menu items and pluginMenuItems are all cleared.
        sPlugins.clear();
        contextMenu.getItems().clear();
        pluginMenuItems.clear();
        sObjects.clear();
        // With auto-hide on, the menu also closes when it loses focus, not only through the
        // explicit hide after an action.
        contextMenu.setAutoHide(true);
    }

    /**
     * Creates a new user item and keeps a weak reference to it
     * 
     * @return the created item
     */
    public static UserTreeItemComponent newUserItem() {
        UserTreeItemComponent ui = new UserTreeItemComponent(Globals.SERVICE.getUserManager());
        sObjects.put(ui, null);
        return ui;
    }

    public static void enablePlugin(final Plugin plugin) {
        // Keeps sPlugins in natural order: a miss returns minus the insertion point minus one, so
        // -2 becomes index 1, between the first and second entries; a plugin equal to an existing
        // one is inserted at that entry's index.
        int pos = Collections.binarySearch(sPlugins, plugin);
        if (pos < 0) {
            pos = (-pos) - 1;
        }
        sPlugins.add(pos, plugin);

        // computeIfAbsent reuses an existing list, so items from a repeated enable are appended to
        // it and later removed together.
        final List<MenuItem> existingPluginMenuItems = pluginMenuItems.computeIfAbsent(plugin, key -> new ArrayList<>());

        final List<UserActionView> userActionViews = plugin.createUserActionViews();
        if (userActionViews != null) {

            userActionViews.forEach(userActionView -> {

                final MenuItem menuItem = new MenuItem(userActionView.getLabelText());
                menuItem.setId("tree_context_menu_item");
                menuItem.setVisible(true);
                menuItem.setOnAction(event -> {
                    userActionView.fire();
                    contextMenu.hide();
                });

                // Every UserActionView passed here must also be a Node, or this cast throws
                // ClassCastException.
                menuItem.setGraphic((Node) userActionView);
                contextMenu.getItems().add(menuItem);
                existingPluginMenuItems.add(menuItem);
            });
        }
    }

    public static void dissablePlugin(final Plugin plugin) {
        // indexOf matches by equals and only the first match is removed.
        int pos = sPlugins.indexOf(plugin);
        if (pos != -1) {
            sPlugins.remove(pos);

            final List<MenuItem> existingPluginMenuItems = pluginMenuItems.get(plugin);
            if (existingPluginMenuItems != null) {
                contextMenu.getItems().removeAll(existingPluginMenuItems);
            }
        }
        // The item list is dropped whether or not the plugin was found.
        pluginMenuItems.remove(plugin);
    }

    /**
     * Gets the context menu
     * 
     * @return the global context menu
     */
    public static ContextMenu getContextMenu() {
        return contextMenu;
    }
}
