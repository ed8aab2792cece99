/*
 * Lets the user split plugins between an enabled and a disabled list and persist that split.
 * onInitialize fills both ListViews from the plugin manager's plugin list, sorting by each
 * plugin's isEnabled flag. A double click on either list moves its selected plugin to the other
 * list. onSave turns the two lists into a class-to-enabled map, saves it through the plugin
 * manager's settings and notifies the manager. Nothing outside the lists changes until onSave
 * runs.
 */
package norvivex.plugins.pluginmanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.Plugin;
import norvivex.settings.SettingsPresenter;

/**
 *
 * The {@link SettingsPresenter} for the {@link PluginManagerPlugin}.
 *
 */
class PluginManagerSettingsPresenter implements SettingsPresenter {

    private static final String VIEW_ID = "pluginManager";

    private static final String BUTTON_BAR_STYLE_CLASS = "buttonBar";

    private static final String MOVE_BUTTON_STYLE_CLASS = "moveButton";

    private final String title;

    private ListView<Plugin> enabledPluginListView = new ListView<>();

    private ListView<Plugin> disabledPluginListView = new ListView<>();

    private HBox view = new HBox();

    PluginManagerSettingsPresenter(String title) {
        this.title = title;

        enabledPluginListView.setMaxWidth(Double.MAX_VALUE);
        enabledPluginListView.setMaxHeight(Double.MAX_VALUE);
        // Unbounded maximum sizes and a huge preferred height let each list stretch to fill its
        // column instead of keeping its default height.
        enabledPluginListView.setPrefHeight(Integer.MAX_VALUE);
        disabledPluginListView.setMaxWidth(Double.MAX_VALUE);
        disabledPluginListView.setMaxHeight(Double.MAX_VALUE);
        disabledPluginListView.setPrefHeight(Integer.MAX_VALUE);

        VBox enabledPluginsViewContainer = buildEnabledPluginsView();
        VBox disabledPluginsViewContainer = buildDisabledPluginsView();

        // The HBox holds the enabled list, then the button bar, then the disabled list, which is
        // why moving into the disabled list is moveRight.
        view.getChildren().addAll(enabledPluginsViewContainer, buildButtonBar(), disabledPluginsViewContainer);
        // The id lets a stylesheet target this view.
        view.setId(VIEW_ID);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        // The lists are rebuilt from the plugin manager each time, so moves that were not saved
        // are discarded.
        updatePluginListViews();
    }

    @Override
    public void onOpened() {
    }

    @Override
    public boolean onValidate() {
        return true;
    }

    @Override
    public boolean onSave() {
        // Example: enabled [A] and disabled [B] give {A.class=true, B.class=false}; entries are
        // keyed by class, so two plugins of one class share one entry and the later put wins.
        Map<Class<? extends Plugin>, Boolean> save = new HashMap<>();

        for (Plugin plugin : enabledPluginListView.getItems()) {
            save.put(plugin.getClass(), true);
        }

        for (Plugin plugin : disabledPluginListView.getItems()) {
            save.put(plugin.getClass(), false);
        }

        boolean saved = Globals.SERVICE.getPluginManager().getSettings().save(save);
        // The plugin manager is told about the change whatever save returned, and that result is
        // what this method returns.
        Globals.SERVICE.getPluginManager().onSettingsChanged();

        return saved;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }

    private VBox buildButtonBar() {
        VBox buttonBar = new VBox();
        buttonBar.getStyleClass().add(BUTTON_BAR_STYLE_CLASS);
        return buttonBar;
    }

    private VBox buildEnabledPluginsView() {
        enabledPluginListView.setCellFactory(new PluginSettingsCellCallback());
        // A double click moves the selected plugin to the disabled list
        enabledPluginListView.setOnMouseClicked(event -> {
            // Only a count of exactly two moves a plugin; a third click in the same sequence
            // reports a count of 3 and moves nothing.
            if (event.getClickCount() == 2) {
                moveRight();
            }
        });
        Label enabledListTitle = new Label(PluginManagerPlugin.BUNDLE.getString("enabledListTitle"));
        VBox vBox = new VBox();
        vBox.getChildren().addAll(enabledListTitle, enabledPluginListView);
        // Both list columns grow equally to share the HBox width.
        HBox.setHgrow(vBox, Priority.ALWAYS);
        return vBox;
    }

    private VBox buildDisabledPluginsView() {
        disabledPluginListView.setCellFactory(new PluginSettingsCellCallback());
        // A double click moves the selected plugin to the enabled list
        disabledPluginListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                moveLeft();
            }
        });
        Label disabledListTitle = new Label(PluginManagerPlugin.BUNDLE.getString("disabledListTitle"));
        VBox vBox = new VBox();
        vBox.getChildren().addAll(disabledListTitle, disabledPluginListView);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        return vBox;
    }

    private void bindButtonToListSelection(ListView<Plugin> listView, Button button) {
        MultipleSelectionModel<Plugin> selectionModel = listView.getSelectionModel();
        selectionModel.selectedItemProperty().addListener(
                (InvalidationListener) observable -> button.setDisable(selectionModel.getSelectedItem() == null)
        );
    }

    private void moveLeft() {
        final Plugin selectedItem = disabledPluginListView.getSelectionModel().getSelectedItem();
        // Without a selection nothing moves; removing before adding keeps the plugin in only one
        // list, appended at the end of the other.
        if (selectedItem != null) {
            disabledPluginListView.getItems().remove(selectedItem);
            enabledPluginListView.getItems().add(selectedItem);
        }
    }

    private void moveRight() {
        final Plugin selectedItem = enabledPluginListView.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            enabledPluginListView.getItems().remove(selectedItem);
            disabledPluginListView.getItems().add(selectedItem);
        }
    }

    /**
     * Fresh observable lists replace the old items, so the split follows each plugin's current
     * isEnabled state.
     */
    private void updatePluginListViews() {
        ObservableList<Plugin> enabledPlugins = FXCollections.observableArrayList();
        ObservableList<Plugin> disabledPlugins = FXCollections.observableArrayList();
        List<Plugin> pluginList = Globals.SERVICE.getPluginManager().getSettings().getPluginList();
        for (Plugin plugin : pluginList) {
            if (plugin.isEnabled()) {
                enabledPlugins.add(plugin);
            } else {
                disabledPlugins.add(plugin);
            }
        }
        enabledPluginListView.setItems(enabledPlugins);
        disabledPluginListView.setItems(disabledPlugins);
    }

}
