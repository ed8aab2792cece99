package norvivex.dc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import norvivex.Globals;
import norvivex.dc.window.PluginWindowController;
import norvivex.dc.window.settings.SettingsWindowController;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.Plugin;
import norvivex.plugins.PluginObserver;
import norvivex.service.NorvivexService;

/**
 * Main window: a toolbar with a toggle per enabled plugin that has a view, the settings and the
 * about button, above the server's channels with their users as a tree of the factories' rows.
 * Opened once connected; closing it ends the application.
 */
public class MainView extends BorderPane implements NorvivexService.ChannelObserver, NorvivexService.UserObserver, PluginObserver {

    private final TreeItem<Node> root = new TreeItem<>();
    private final Map<Integer, TreeItem<Node>> channelItems = new TreeMap<>();
    private final Map<Integer, TreeItem<Node>> userItems = new TreeMap<>();
    private final Map<Plugin, FeatureContainer> features = new HashMap<>();
    private final ToolBar toolBar = new ToolBar();
    private final Region spacer = new Region();

    public MainView() {
        TreeView<Node> treeView = new TreeView<>(root);
        treeView.setShowRoot(false);

        Button settings = new Button(Globals.mBundle.getString("settings"));
        settings.setOnAction(event -> Globals.WINDOWS_MANAGER.show(new SettingsWindowController()));
        Button about = new Button(Globals.mBundle.getString("about"));
        about.setOnAction(event -> {
            PluginWindowController aboutController = PluginWindowController.build("about", Globals.mBundle.getString("about"));
            aboutController.getWindow().setContent(new About());
            Globals.WINDOWS_MANAGER.show(aboutController);
        });
        HBox.setHgrow(spacer, Priority.ALWAYS);
        toolBar.getItems().addAll(spacer, settings, about);
        setTop(toolBar);
        setCenter(treeView);

        Globals.SERVICE.getChannalManager().registerChannelObserver(this);
        Globals.SERVICE.getUserManager().registerUserObserver(this);
        // Registered once connected: the plugin manager drops its observers on every disconnect,
        // and replays the plugins already enabled to a new one.
        Globals.SERVICE.getPluginManager().addPluginObserver(this);

        PluginWindowController controller = PluginWindowController.build("main", "Norvivex");
        controller.getWindow().setContent(this);
        controller.addCloseListener(closed -> Platform.exit());
        Globals.WINDOWS_MANAGER.show(controller);
    }

    @Override
    public void onChannelAdded(Channel channel) {
        GroupTreeItemComponent row = GroupTreeItemFactory.newGrouptem();
        row.setChannel(channel);
        row.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && !channel.isCurrent()) {
                Globals.SERVICE.getChannalManager().joinChannel(channel.getId());
            }
        });
        row.setOnContextMenuRequested(event -> {
            GroupTreeItemFactory.updateContextMenu(channel);
            GroupTreeItemFactory.getContextMenu().show(row, event.getScreenX(), event.getScreenY());
        });
        TreeItem<Node> item = new TreeItem<>(row);
        item.setExpanded(true);
        onChannelRemoved(channel);
        channelItems.put(channel.getId(), item);
        layoutTree();
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        layoutTree();
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        TreeItem<Node> item = channelItems.remove(channel.getId());
        if (item != null) {
            // Stops the row's listeners and its timer.
            ((GroupTreeItemComponent) item.getValue()).setChannel(null);
            layoutTree();
        }
    }

    @Override
    public void onUsersAdded(Collection<User> users) {
        users.forEach(this::onUserAdded);
    }

    @Override
    public void onUserAdded(User user) {
        UserTreeItemComponent row = UserTreeItemFactory.newUserItem();
        row.setUser(user);
        row.setOnContextMenuRequested(event -> {
            UserTreeItemFactory.updateContextMenu(user);
            UserTreeItemFactory.getContextMenu().show(row, event.getScreenX(), event.getScreenY());
        });
        onUserRemoved(user);
        userItems.put(user.getId(), new TreeItem<>(row));
        layoutTree();
    }

    @Override
    public void onUserUpdated(User user) {
        layoutTree();
    }

    @Override
    public void onUserRemoved(User user) {
        TreeItem<Node> item = userItems.remove(user.getId());
        if (item != null) {
            ((UserTreeItemComponent) item.getValue()).setUser(null);
            layoutTree();
        }
    }

    /**
     * Hangs each channel under its parent, or at the top, and each visible user under its
     * channel. The items are kept, so they keep their expanded state.
     */
    private void layoutTree() {
        List<TreeItem<Node>> top = new ArrayList<>();
        channelItems.values().forEach(item -> item.getChildren().clear());
        for (TreeItem<Node> item : channelItems.values()) {
            TreeItem<Node> parent = channelItems.get(((GroupTreeItemComponent) item.getValue()).getChannel().getParentId());
            (parent != null ? parent.getChildren() : top).add(item);
        }
        for (TreeItem<Node> item : userItems.values()) {
            User user = ((UserTreeItemComponent) item.getValue()).getUser();
            TreeItem<Node> parent = user.getChannel() == null ? null : channelItems.get(user.getChannel().getId());
            if (parent != null && user.isVisible()) {
                parent.getChildren().add(item);
            }
        }
        root.getChildren().setAll(top);
    }

    /**
     * Passes the plugin to the item factories and adds a toggle for its view, which opens the
     * view in a plugin window.
     */
    @Override
    public void pluginEnabled(Plugin plugin) {
        GroupTreeItemFactory.enablePlugin(plugin);
        UserTreeItemFactory.enablePlugin(plugin);
        GroupItemFactory.enablePlugin(plugin);
        UserItemFactory.enablePlugin(plugin);

        Node view = plugin.getView();
        if (view == null) {
            return;
        }
        String id = plugin.getClass().getName();
        ToggleButton toggleButton = new ToggleButton(plugin.getName());
        toggleButton.setOnAction(event -> {
            if (toggleButton.isSelected()) {
                PluginWindowController controller = PluginWindowController.build(id, plugin.getName());
                controller.getWindow().setContent(view);
                controller.addCloseListener(closed -> toggleButton.setSelected(false));
                Globals.WINDOWS_MANAGER.show(controller);
            } else {
                Globals.WINDOWS_MANAGER.closeWindowsById(id);
            }
        });
        features.put(plugin, new FeatureContainer(toggleButton, view));
        toolBar.getItems().add(toolBar.getItems().indexOf(spacer), toggleButton);
    }

    @Override
    public void pluginDisabled(Plugin plugin) {
        GroupTreeItemFactory.dissablePlugin(plugin);
        UserTreeItemFactory.dissablePlugin(plugin);
        GroupItemFactory.dissablePlugin(plugin);
        UserItemFactory.dissablePlugin(plugin);

        FeatureContainer feature = features.remove(plugin);
        if (feature != null) {
            toolBar.getItems().remove(feature.getToggleButton());
            Globals.WINDOWS_MANAGER.closeWindowsById(plugin.getClass().getName());
        }
    }
}
