/*
 * Renders each condition type in the combo box drop-down as a localized label looked up from the
 * plugin's resources, and blanks reused cells that hold no item.
 */
package norvivex.plugins.record.view.restriction;

import javafx.scene.control.ListCell;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.restriction.ConditionType;

public class ConditionTypeComboBoxCell extends ListCell<ConditionType> {

    @Override
    public void updateItem(ConditionType conditionType, boolean empty) {
        // The superclass call must come first so the cell's item and empty state are updated
        // before the text is set.
        super.updateItem(conditionType, empty);

        if (!empty && conditionType != null) {
            update(conditionType);
        } else {
            // Cells are recycled, so an empty cell must have its old graphic and text cleared or
            // it would still show an earlier type.
            setGraphic(null);
            setText("");
        }
    }

    private void update(ConditionType conditionType) {
        String text = "";

        // Any type without a case keeps the empty text.
        switch (conditionType) {
            case PARTICIPANT_USER_ID:
                text = RecordPlugin.getResourceByName("user_name");
                break;
            case CHANNEL_ID:
                text = RecordPlugin.getResourceByName("channel_name");
                break;
            case DATE_TIME:
                text = RecordPlugin.getResourceByName("date_time");
                break;
            case AUDIO_SAMPLE_TYPE:
                text = RecordPlugin.getResourceByName("audio_sample_type");
                break;
            case COUNT:
                text = RecordPlugin.getResourceByName("count");
                break;
        }

        setText(text);
    }
}
