/*
 * Condition row for picking one of five fixed voice sample types. Popup cells come from
 * AudioSampleTypeComboBoxCell, the button text from AudioSampleTypeStringConverter, and
 * getRecordType reads the current choice.
 */
package norvivex.plugins.record.view.restriction.condition;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleType;

public class AudioSampleTypeConditionView extends AbstractConditionView {

    /**
     * Shared by every instance as the items list, so changing it changes the choices in all rows.
     */
    private static final ObservableList<AudioSampleType> AUDIO_SAMPLE_TYPES = FXCollections.observableArrayList(
            AudioSampleType.STATIC_GROUP_CALL_VOICE,
            AudioSampleType.EMERGENCY_GROUP_CALL_VOICE,
            AudioSampleType.TEMPORARY_GROUP_CALL_VOICE,
            AudioSampleType.INDIVIDUAL_CALL_VOICE,
            AudioSampleType.REMOTE_LISTENING_VOICE
    );

    private final ComboBox<AudioSampleType> comboBox;

    public AudioSampleTypeConditionView() {
        CheckBox enableCheckBox = getEnableCheckBox();
        enableCheckBox.setText(RecordPlugin.getResourceByName("audio_sample_type"));
        enableCheckBox.setSelected(true);

        comboBox = new ComboBox<>();
        comboBox.setItems(AUDIO_SAMPLE_TYPES);
        comboBox.setPromptText(RecordPlugin.getResourceByName("select"));
        comboBox.setCellFactory(listView -> new AudioSampleTypeComboBoxCell());
        comboBox.setConverter(new AudioSampleTypeStringConverter());
        // Preselecting the first type, static group calls, gives a new row a value from the start.
        comboBox.getSelectionModel().selectFirst();

        Button removeButton = getRemoveButton();
        removeButton.setText(RecordPlugin.getResourceByName("remove"));

        getChildren().addAll(enableCheckBox, comboBox, removeButton);
    }

    /**
     * Leaves the checkbox as it is; the choice can only be one of the listed types.
     */
    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        // nothing to do
    }

    /**
     * Returns null when nothing is selected.
     */
    public AudioSampleType getRecordType() {
        return comboBox.getSelectionModel().getSelectedItem();
    }

}
