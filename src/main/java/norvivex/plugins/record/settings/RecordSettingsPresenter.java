/*
 * Builds a settings page with a single checkbox for enabling recording, bound to RecordSettings.
 * The checkbox is loaded from the settings in onInitialize and written back only in onSave, so
 * cancelling leaves the stored value untouched. Validation always passes, and the change needs no
 * application restart.
 */
package norvivex.plugins.record.settings;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import norvivex.plugins.record.RecordPlugin;
import norvivex.settings.SettingsPresenter;

/**
 * Презентер окна с настройками записи
 */
public class RecordSettingsPresenter implements SettingsPresenter {

    private static final double PREF_CHECKBOX_WIDTH = 250;

    private final VBox view;
    private final CheckBox recordEnabledCheckBox;
    private RecordSettings recordSettings;

    public RecordSettingsPresenter(RecordSettings recordSettings) {
        view = new VBox(5);
        view.setPadding(new Insets(20));
        this.recordSettings = recordSettings;
        // The label and the page title come from the plugin's resource strings under the keys
        // "record_enabled" and "title".
        recordEnabledCheckBox = new CheckBox(RecordPlugin.getResourceByName("record_enabled"));
        recordEnabledCheckBox.setPrefWidth(PREF_CHECKBOX_WIDTH);
        view.getChildren().add(recordEnabledCheckBox);
    }

    @Override
    public String getTitle() {
        return RecordPlugin.getResourceByName("title");
    }

    @Override
    public VBox getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        recordEnabledCheckBox.setSelected(recordSettings.isRecordEnabled());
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
        // Returning true reports that the save succeeded; the value is applied at once.
        recordSettings.setRecordEnabled(recordEnabledCheckBox.isSelected());
        return true;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
