/*
 * Condition row for choosing a channel by name. Names enter the list only through the
 * ChannelObserver callbacks, and both validation and getChannelId map the selected name back to a
 * channel by scanning the channel manager's current channels.
 */
package norvivex.plugins.record.view.restriction.condition;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.record.RecordPlugin;
import norvivex.service.NorvivexService;

public class ChannelIdConditionView extends AbstractConditionView implements NorvivexService.ChannelObserver {

    private final ComboBox<String> comboBox;

    public ChannelIdConditionView() {
        CheckBox enableCheckBox = getEnableCheckBox();
        enableCheckBox.setText(RecordPlugin.getResourceByName("channel_name"));
        enableCheckBox.setSelected(true);

        comboBox = new ComboBox<>();
        comboBox.setPromptText(RecordPlugin.getResourceByName("select"));
        comboBox.setItems(FXCollections.observableArrayList());

        Button removeButton = getRemoveButton();
        removeButton.setText(RecordPlugin.getResourceByName("remove"));

        getChildren().addAll(enableCheckBox, comboBox, removeButton);
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        String stringValue = comboBox.getSelectionModel().getSelectedItem();
        // Takes the first channel with that name, so two channels sharing a name resolve to the
        // earlier one; a null selection matches nothing.
        Channel channel = Globals.SERVICE.getChannalManager().getChannels().stream()
                .filter(processedChannel -> processedChannel != null && processedChannel.getName().equals(stringValue))
                .findFirst().orElse(null);
        // An unknown or empty selection unchecks the row rather than picking a default channel.
        if (channel == null) {
            CheckBox enableCheckBox = getEnableCheckBox();
            enableCheckBox.setSelected(false);
        }
    }

    @Override
    public void onChannelAdded(Channel channel) {
        // The change is queued onto the JavaFX application thread; a name already present is added
        // again.
        Platform.runLater(() -> comboBox.getItems().add(channel.getName()));
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        // nothing to do
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        // Removes only the first entry with that name.
        Platform.runLater(() -> comboBox.getItems().remove(channel.getName()));
    }

    public Integer getChannelId() {
        String stringValue = comboBox.getSelectionModel().getSelectedItem();
        Channel channel = Globals.SERVICE.getChannalManager().getChannels().stream()
                .filter(processedChannel -> processedChannel != null && processedChannel.getName().equals(stringValue))
                .findFirst().orElse(null);
        // Null when nothing is selected or no current channel has that name.
        return channel != null ? channel.getId() : null;
    }

}
