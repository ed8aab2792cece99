/*
 * Condition row holding a count typed into a text field, defaulting to 100; its checkbox is shown
 * checked and disabled so it can't be unchecked, and no remove button is added.
 */
package norvivex.plugins.record.view.restriction.condition;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import norvivex.plugins.record.RecordPlugin;

public class CountConditionView extends AbstractConditionView {

    private static final String DEFAULT_VALUE = "100";

    private final TextField textField;

    public CountConditionView() {
        CheckBox enableCheckBox = getEnableCheckBox();
        enableCheckBox.setText(RecordPlugin.getResourceByName("count"));
        enableCheckBox.setDisable(true);
        enableCheckBox.setSelected(true);

        textField = new TextField();
        textField.getStyleClass().add("count-text-field");
        textField.setText(DEFAULT_VALUE);
        getChildren().addAll(enableCheckBox, textField);
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        int value = 0;
        try {
            String stringValue = textField.getText();
            value = Integer.parseInt(stringValue);
        } catch (Exception e) {
            // nothing to do
        }
        // Non-numeric, overflowing, zero or negative text all leave value at 0 or below, so for
        // example "abc" or "-5" become "100".
        if (value <= 0) {
            textField.setText(String.valueOf(DEFAULT_VALUE));
        }
    }

    /**
     * Throws NumberFormatException for text that isn't an integer, so validation should run first.
     */
    public int getCount() {
        return Integer.parseInt(textField.getText());
    }

}
