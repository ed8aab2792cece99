/*
 * Converts an audio sample type to the localized label shown in the combo box button, giving an
 * empty string for null or for a type without a resource key.
 */
package norvivex.plugins.record.view.restriction.condition;

import javafx.util.StringConverter;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleType;

public class AudioSampleTypeStringConverter extends StringConverter<AudioSampleType> {

    @Override
    public String toString(AudioSampleType recordType) {
        String string = "";
        // Null arrives when the combo box has no selection, and a switch on a null enum would
        // throw, so it is kept out of the switch.
        if (recordType != null) {
            switch (recordType) {
                case STATIC_GROUP_CALL_VOICE:
                    string = RecordPlugin.getResourceByName("group_calls");
                    break;
                case EMERGENCY_GROUP_CALL_VOICE:
                    string = RecordPlugin.getResourceByName("emergency_group_calls");
                    break;
                case TEMPORARY_GROUP_CALL_VOICE:
                    string = RecordPlugin.getResourceByName("temporary_group_calls");
                    break;
                case INDIVIDUAL_CALL_VOICE:
                    string = RecordPlugin.getResourceByName("individual_calls");
                    break;
                case REMOTE_LISTENING_VOICE:
                    string = RecordPlugin.getResourceByName("remote_listening");
                    break;
                default:
            }
        }
        return string;
    }

    @Override
    public AudioSampleType fromString(String string) {
        return null;
    }

}
