/*
 * Base row for one record restriction condition: an enable checkbox and a remove button, both
 * created here but placed into the row by each subclass, which also adds its own editor and
 * validation.
 */
package norvivex.plugins.record.view.restriction.condition;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import norvivex.dc.common.Callback;

public abstract class AbstractConditionView extends HBox {

    private final CheckBox enableCheckBox;
    private final Button removeButton;

    public AbstractConditionView() {
        enableCheckBox = new CheckBox();
        enableCheckBox.getStyleClass().add("enable-checkbox");

        removeButton = new Button();

        // Lets the row take extra horizontal space when its parent is an HBox.
        HBox.setHgrow(this, Priority.ALWAYS);
        getStyleClass().add("condition-view");
    }

    public abstract void validateAndSetDefaultValueIfNeeded();

    public CheckBox getEnableCheckBox() {
        return enableCheckBox;
    }

    public Button getRemoveButton() {
        return removeButton;
    }

    public void setOnRemoveAction(Callback callback) {
        removeButton.setOnAction(event -> callback.call());
    }

}
