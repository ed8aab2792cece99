/*
 * Keeps static registries for group tree rows: every row made by newGrouptem is held weakly, and
 * one shared context menu holds an item per enabled plugin. Plugins stay sorted through binary
 * search, and each menu item is inserted at its plugin's index, so dissablePlugin can remove both
 * by the same index. A permission plugin also gets an observer that passes permission changes to
 * every live row.
 */
package norvivex.dc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.permission.PermissionPlugin;

public class GroupTreeItemFactory {

	/**
	 * Weak keys let rows the tree drops be collected without explicit removal; the values are
	 * always null.
	 */
	private static final WeakHashMap<GroupTreeItemComponent, Object> sObjects = new WeakHashMap<>();

	private static final List<Plugin> sPlugins = new ArrayList<>();

	private static final ContextMenu contextMenu = new ContextMenu();

	public static ContextMenu getContextMenu() {
		return contextMenu;
	}

	public static void updateContextMenu(final Channel c) {
		GroupActionView av = null;
		for (MenuItem i : contextMenu.getItems()) {
			// Items whose graphic is null, added for plugins with no view, are skipped and stay
			// hidden.
			av = (GroupActionView) i.getGraphic();
			if (av != null) {
				av.update(c);
				i.setVisible(((Node) av).isVisible());
			}
		}
	}

	public static void initFactory() {
		sPlugins.clear();
		contextMenu.getItems().clear();
		sObjects.clear();
		contextMenu.setAutoHide(true);
	}

	public static GroupTreeItemComponent newGrouptem() {
		final GroupTreeItemComponent ui = new GroupTreeItemComponent();
		sObjects.put(ui, null);
		return ui;
	}

	public static void enablePlugin(final Plugin p) {
		// A negative result encodes the insertion point as -(point)-1, so -3 becomes index 2.
		int pos = Collections.binarySearch(sPlugins, p);
		if (pos < 0) {
			pos = -pos - 1;
		}
		sPlugins.add(pos, p);
		// The rows follow the permissions the plugin receives from now on, and show those it has.
		if (p instanceof PermissionPlugin) {
			((PermissionPlugin) p).addObserver(GroupTreeItemFactory::onChannelPermissionsChanged);
			sObjects.keySet().stream().filter(ui -> ui.getChannel() != null)
					.forEach(ui -> ui.checkPermissions(ui.getChannel().getId()));
		}

		final GroupActionView av = p.createGroupActionView();
		// A plugin with no view still gets a hidden placeholder item, keeping menu positions
		// matched to sPlugins.
		final MenuItem item = new MenuItem(av != null ? av.getLabel() : "");
		item.setId("tree_context_menu_item");
		item.setVisible(av != null);
		if (av != null) {
			item.setOnAction(event -> {
				// The menu is hidden before the action fires.
				contextMenu.hide();
				av.fire();
			});
			item.setGraphic((Node) av);
		}
		contextMenu.getItems().add(pos, item);
	}

	public static void dissablePlugin(final Plugin p) {
		final int pos = sPlugins.indexOf(p);
		if (pos != -1) {
			sPlugins.remove(pos);
			contextMenu.getItems().remove(pos);
		}
	}

	public static void onChannelPermissionsChanged(final int channelId) {
		for (GroupTreeItemComponent ui : sObjects.keySet()) {
			ui.checkPermissions(channelId);
		}
	}
}
