/*
 * Tracks every user row it creates and builds one shared context menu from the action views of
 * enabled plugins. Each plugin's items are remembered in pluginMenuItems, so disabling removes
 * exactly those items wherever they sit in the menu. initFactory resets all state and detaches
 * every live row from its user before forgetting it.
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

import norvivex.model.User;
import norvivex.plugins.Plugin;
import norvivex.plugins.UserActionView;

public class UserItemFactory {

	private static final WeakHashMap<UserItemComponent, Object> sObjects = new WeakHashMap<>();

	private static final List<Plugin> sPlugins = new ArrayList<>();
	private static final ContextMenu contextMenu = new ContextMenu();
	/**
	 * Map from each plugin to the menu items it added, read back by dissablePlugin.
	 */
	private static final Map<Plugin, List<MenuItem>> pluginMenuItems = new ConcurrentHashMap<>();

	public static void updateContextMenu(final User user) {
		UserActionView av = null;
		for (MenuItem i : contextMenu.getItems()) {
			av = (UserActionView) i.getGraphic();
			if (av != null) {
				av.update(user);
				i.setVisible(((Node) av).isVisible());
			}
		}
	}

	public static void initFactory() {
		sPlugins.clear();
		contextMenu.getItems().clear();
		pluginMenuItems.clear();
		// Rows are unsubscribed before being forgotten, so their users stop notifying them.
		sObjects.keySet().forEach(UserItemComponent::unsubscribe);
		sObjects.clear();
		contextMenu.setAutoHide(true);
	}

	public static UserItemComponent newUserItem() {
		final UserItemComponent ui = new UserItemComponent();
		sObjects.put(ui, null);
		return ui;
	}

	public static void enablePlugin(final Plugin p) {
		// The sorted position is used only for sPlugins; menu items are appended in enable order.
		int pos = Collections.binarySearch(sPlugins, p);
		if (pos < 0) {
			pos = -pos - 1;
		}
		sPlugins.add(pos, p);
		// Enabling the same plugin twice adds to its existing list, so one disable removes the
		// items from both.
		final List<MenuItem> existingPluginMenuItems = pluginMenuItems.computeIfAbsent(p, plugin -> new ArrayList<>());
		List<UserActionView> userActionViews = p.createUserActionViews();
		if (userActionViews != null) {
			userActionViews.forEach(userActionView -> {
				MenuItem menuItem = new MenuItem(userActionView.getLabelText());
				menuItem.setId("tree_context_menu_item");
				menuItem.setVisible(true);
				// The action fires without an explicit hide; auto-hide is turned on in
				// initFactory.
				menuItem.setOnAction(event -> userActionView.fire());
				menuItem.setGraphic((Node) userActionView);
				contextMenu.getItems().add(menuItem);
				existingPluginMenuItems.add(menuItem);
			});
		}
	}

	public static void dissablePlugin(final Plugin plugin) {
		final int pos = sPlugins.indexOf(plugin);
		if (pos != -1) {
			sPlugins.remove(pos);
			List<MenuItem> existingPluginMenuItems = pluginMenuItems.get(plugin);
			if (existingPluginMenuItems != null) {
				contextMenu.getItems().removeAll(existingPluginMenuItems);
			}
		}
		// Runs even when the plugin was not in sPlugins, dropping any leftover item list.
		pluginMenuItems.remove(plugin);
	}

	public static ContextMenu getContextMenu() {
		return contextMenu;
	}
}
