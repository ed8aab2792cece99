/*
 * List cell that shows each audio sample type in the combo box popup as its localized label, using
 * the same resource keys as AudioSampleTypeStringConverter, which labels the selected value.
 */
package norvivex.plugins.record.view.restriction.condition;

import javafx.scene.control.ListCell;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleType;

public class AudioSampleTypeComboBoxCell extends ListCell<AudioSampleType> {

    @Override
    public void updateItem(AudioSampleType recordType, boolean empty) {
        super.updateItem(recordType, empty);
        // Cells are reused, so an empty or null item must clear the graphic and text left over
        // from an earlier item.
        if (!empty && recordType != null) {
            update(recordType);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(AudioSampleType recordType) {
        String text = "";
        switch (recordType) {
            case STATIC_GROUP_CALL_VOICE:
                text = RecordPlugin.getResourceByName("group_calls");
                break;
            case EMERGENCY_GROUP_CALL_VOICE:
                text = RecordPlugin.getResourceByName("emergency_group_calls");
                break;
            case TEMPORARY_GROUP_CALL_VOICE:
                text = RecordPlugin.getResourceByName("temporary_group_calls");
                break;
            case INDIVIDUAL_CALL_VOICE:
                text = RecordPlugin.getResourceByName("individual_calls");
                break;
            case REMOTE_LISTENING_VOICE:
                text = RecordPlugin.getResourceByName("remote_listening");
                break;
            // A type without a key here is shown as an empty string.
            default:
        }
        setText(text);
    }

}
