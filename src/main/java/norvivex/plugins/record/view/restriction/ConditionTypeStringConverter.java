/*
 * Supplies the text the combo box shows for the selected condition type, using the same resource
 * keys as the drop-down cell so both places read alike.
 */
package norvivex.plugins.record.view.restriction;

import javafx.util.StringConverter;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.restriction.ConditionType;

public class ConditionTypeStringConverter extends StringConverter<ConditionType> {

    @Override
    public String toString(ConditionType conditionType) {
        // Null, as when nothing is selected, and any type without a case both map to an empty
        // string.
        String string = "";

        if (conditionType != null) {
            switch (conditionType) {
                case PARTICIPANT_USER_ID:
                    string = RecordPlugin.getResourceByName("user_name");
                    break;
                case CHANNEL_ID:
                    string = RecordPlugin.getResourceByName("channel_name");
                    break;
                case DATE_TIME:
                    string = RecordPlugin.getResourceByName("date_time");
                    break;
                case AUDIO_SAMPLE_TYPE:
                    string = RecordPlugin.getResourceByName("audio_sample_type");
                    break;
                case COUNT:
                    string = RecordPlugin.getResourceByName("count");
                    break;
            }
        }

        return string;
    }

    @Override
    public ConditionType fromString(String string) {
        // Text is never parsed back; every input string gives null.
        return null;
    }
}
