package norvivex.dc.window.settings;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.WindowController;
import norvivex.dc.window.settings.language.LanguageSettingsPresenter;
import norvivex.plugins.Plugin;
import norvivex.service.LanguageSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings window: the language page, the bridge manager page and the settings page of each
 * enabled plugin that has one. OK saves every page once all of them validate.
 */
public class SettingsWindowController extends WindowController {

    private final SettingsWindow window = new SettingsWindow(Globals.mBundle.getString("settings"));
    private final List<SettingsPresenter> presenters = new ArrayList<>();

    public SettingsWindowController() {
        presenters.add(new LanguageSettingsPresenter(NorvivexDC.SETTINGS.getSettings(LanguageSettings.class)));
        presenters.add(new BridgeManagerSettingsPresenter());
        for (Plugin plugin : Globals.SERVICE.getPluginManager().getEnabledPlugins()) {
            SettingsPresenter presenter = plugin.getSettingsView();
            if (presenter != null) {
                presenters.add(presenter);
            }
        }

        SettingsTreeView treeView = new SettingsTreeView();
        StackPane page = new StackPane();
        for (SettingsPresenter presenter : presenters) {
            // Presenters build their controls in getView, so it comes before onInitialize.
            Node view = presenter.getView();
            presenter.onInitialize();
            treeView.addItem(presenter.getTitle(), view, presenter);
        }
        treeView.addOnSelectChangeListener((observable, oldItem, newItem) -> {
            if (newItem != null) {
                page.getChildren().setAll(newItem.getValue().getNode());
                newItem.getValue().getSettingsPresenter().onOpened();
            }
        });

        Button ok = new Button(Globals.mBundle.getString("settings_ok"));
        ok.setDefaultButton(true);
        ok.setOnAction(event -> save());
        Button cancel = new Button(Globals.mBundle.getString("settings_cancel"));
        cancel.setCancelButton(true);
        cancel.setOnAction(event -> {
            presenters.forEach(SettingsPresenter::onCancel);
            close();
        });
        HBox buttons = new HBox(10, ok, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));

        SplitPane splitPane = new SplitPane(treeView, page);
        splitPane.setDividerPositions(0.25);
        BorderPane content = new BorderPane(splitPane);
        content.setBottom(buttons);
        window.setContent(content);
        treeView.selectFirst();
    }

    private void save() {
        if (!presenters.stream().allMatch(SettingsPresenter::onValidate)) {
            return;
        }
        // Asked before saving: a page compares its stored value with the one shown.
        boolean restart = presenters.stream().anyMatch(SettingsPresenter::isNeedRestartApplication);
        presenters.forEach(SettingsPresenter::onSave);
        close();
        if (restart) {
            new Alert(Alert.AlertType.INFORMATION, Globals.mBundle.getString("settings_restart")).show();
        }
    }

    @Override
    public String getId() {
        return "settings";
    }

    @Override
    public SettingsWindow getWindow() {
        return window;
    }
}
