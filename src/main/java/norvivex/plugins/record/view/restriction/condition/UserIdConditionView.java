/*
 * Condition row for choosing a user by name. Names enter the list through the UserObserver
 * callbacks, which skip users that are not visible, and validation and getUserId look the selected
 * name up in the user manager, accepting only visible users.
 */
package norvivex.plugins.record.view.restriction.condition;

import java.util.Collection;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.record.RecordPlugin;
import norvivex.service.NorvivexService;

public class UserIdConditionView extends AbstractConditionView implements NorvivexService.UserObserver {

    private final ComboBox<String> comboBox;

    public UserIdConditionView() {
        CheckBox enableCheckBox = getEnableCheckBox();
        enableCheckBox.setText(RecordPlugin.getResourceByName("user_name"));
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
        // defaultString turns a missing selection into an empty string so the lookup gets a
        // non-null name.
        User user = Globals.SERVICE.getUserManager().getUserByName(StringUtils.defaultString(stringValue));
        int value = (user != null && user.isVisible()) ? user.getId() : 0;
        // A missing or hidden user, or one with a non-positive id, unchecks the row; a user hidden
        // after being selected also fails here.
        if (value <= 0) {
            CheckBox enableCheckBox = getEnableCheckBox();
            enableCheckBox.setSelected(false);
        }
    }

    @Override
    public void onUserAdded(User user) {
        // The change is queued onto the JavaFX application thread, and the visibility check runs
        // there when the task runs.
        Platform.runLater(() -> {
            if (user.isVisible()) {
                comboBox.getItems().add(user.getName());
            }
        });
    }

    @Override
    public void onUserRemoved(User user) {
        Platform.runLater(() -> {
            // Removes the first entry with that name, and only for a visible user, mirroring the
            // add rule.
            if (user.isVisible()) {
                comboBox.getItems().remove(user.getName());
            }
        });
    }

    @Override
    public void onUsersAdded(Collection<User> users) {
        // Adds each visible user's name in collection order, duplicates included.
        Platform.runLater(() -> users.forEach(user -> {
            if (user.isVisible()) {
                comboBox.getItems().add(user.getName());
            }
        }));
    }

    public Integer getUserId() {
        String stringValue = comboBox.getSelectionModel().getSelectedItem();
        User user = Globals.SERVICE.getUserManager().getUserByName(StringUtils.defaultString(stringValue));
        // Null when nothing is selected or the user is unknown or hidden; unlike validation, a
        // zero id is returned as is.
        return (user != null && user.isVisible()) ? user.getId() : null;
    }

}
