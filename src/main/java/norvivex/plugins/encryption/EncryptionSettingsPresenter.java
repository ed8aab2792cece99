package norvivex.plugins.encryption;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

import norvivex.settings.SettingsPresenter;

public class EncryptionSettingsPresenter implements SettingsPresenter {
    private final VBox view = new VBox(5);
    private EncryptionPlugin plugin;

    public EncryptionSettingsPresenter(EncryptionPlugin plugin) {
        this.plugin = plugin;
        view.setPadding(new Insets(20));

        EncryptionSettings settings = EncryptionSettings.getInstance();
    }

    public EncryptionPlugin getPlugin() {
        return plugin;
    }

    /***********************************************************************
     * SettingsPresenter methods
     */
    @Override
    public String getTitle() {
        return getPlugin().getName();
    }

    @Override
    public VBox getView() {
        return view;
    }

    @Override
    public void onInitialize() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public boolean onValidate() {
        boolean isValid = true;

        EncryptionSettings settings = EncryptionSettings.getInstance();

        return isValid;
    }

    @Override
    public boolean onSave() {
        boolean isValid = true;
        EncryptionSettings settings = EncryptionSettings.getInstance();

        plugin.onSettingsChanged();

        return isValid;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
