/*
 * Builds the plugin's settings form, two text fields for the keys and two checkboxes for the flags
 * in a padded VBox, and moves values between it and EncryptionSettings. onInitialize copies the
 * stored values into the controls. onSave writes all four back and then calls
 * plugin.onSettingsChanged(), so the plugin re-reads them and rebuilds its ciphers.
 */
package norvivex.plugins.encryption;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import norvivex.settings.SettingsPresenter;

public class EncryptionSettingsPresenter implements SettingsPresenter {
    /**
     * Vertical layout with 5 pixels between children.
     */
    private final VBox view = new VBox(5);
    private final TextField encryptionKey = new TextField();
    private final TextField decryptionKey = new TextField();
    private final CheckBox voiceEncryption = new CheckBox(EncryptionPlugin.getResourceByName("voice_encryption"));
    private final CheckBox messageEncryption = new CheckBox(EncryptionPlugin.getResourceByName("message_encryption"));
    private EncryptionPlugin plugin;

    public EncryptionSettingsPresenter(EncryptionPlugin plugin) {
        this.plugin = plugin;
        view.setPadding(new Insets(20));

        EncryptionSettings settings = EncryptionSettings.getInstance();
        // Each key field sits under its label, and the two checkboxes come last.
        view.getChildren().addAll(new Label(EncryptionPlugin.getResourceByName("encryption_key")), encryptionKey,
                new Label(EncryptionPlugin.getResourceByName("decryption_key")), decryptionKey,
                voiceEncryption, messageEncryption);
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
        EncryptionSettings settings = EncryptionSettings.getInstance();
        encryptionKey.setText(settings.getEncryptionKey());
        decryptionKey.setText(settings.getDecryptionKey());
        voiceEncryption.setSelected(settings.isVoiceEncryptionEnabled());
        messageEncryption.setSelected(settings.isMessageEncryptionEnabled());
    }

    @Override
    public void onOpened() {
    }

    /**
     * Accepts any input, empty keys included. An empty encryption key simply makes
     * isEncryptionEnabled report false.
     */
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
        settings.setEncryptionKey(encryptionKey.getText());
        settings.setDecryptionKey(decryptionKey.getText());
        settings.setVoiceEncryptionEnabled(voiceEncryption.isSelected());
        settings.setMessageEncryptionEnabled(messageEncryption.isSelected());

        // Must come after the writes so the plugin's readConfig sees the new values.
        plugin.onSettingsChanged();

        return isValid;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        // Changes take effect through onSettingsChanged, so no restart is needed.
        return false;
    }
}
