/*
 * A panel for editing the config of one chosen user. The combo box lists users, kept in sync
 * through user-observer callbacks, and put and remove act on the selected user's config. Selecting
 * a user reuses onUserUpdated to render that user's keys, and later updates redraw the area only
 * when they concern the current selection.
 */
package norvivex.plugins.user_config_test;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.service.NorvivexService;

public class UserConfigTestView extends VBox implements NorvivexService.UserObserver {
    /**
     * This is fetched once, when the class is initialised, so the global service must exist before
     * the view class is first used.
     */
    private static final NorvivexService.UserManager uManager = Globals.SERVICE.getUserManager();

    /**
     * This is the backing list of the combo box, filled and trimmed by the observer callbacks
     * below.
     */
    ObservableList<User> userList = FXCollections.observableArrayList();

    @FXML
    public ComboBox<User> users;

    @FXML
    public TextArea config;

    @FXML
    public TextField key;

    @FXML
    public TextField value;

    @FXML
    private void put(ActionEvent event) {
        // Put and remove do nothing when no user is selected.
        if (users.getValue() != null) {
            users.getValue().putConfig(key.getText(), value.getText());
        }
    }

    @FXML
    private void remove(ActionEvent event) {
        if (users.getValue() != null) {
            users.getValue().removeConfig(key.getText());
        }
    }

    public UserConfigTestView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/UserConfigTest.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // The items are bound and the listener attached before registering as an observer, so the
        // first callbacks already reach a wired combo box.
        users.setItems(userList);
        // A selection change passes the new user to onUserUpdated. A cleared selection passes
        // null, which leaves the config area as it was.
        users.valueProperty().addListener((observable, oldValue, newValue) -> onUserUpdated(newValue));
        uManager.registerUserObserver(this);
    }

    public void stop() {
        uManager.unregisterUserObserver(this);
    }

    @Override
    public void onUserAdded(User user) {
        // Removing any equal entry first keeps a re-added user from appearing twice and moves it
        // to the end of the list.
        userList.removeAll(user);
        userList.add(user);
    }

    @Override
    public void onUserUpdated(User user) {
        // Updates for users other than the selected one are ignored. The area is rebuilt from the
        // user's whole key set, one "key = value" line per key.
        if (user != null && user.equals(users.getValue())) {
            Set<String> keys = user.keySet();
            String s = "";
            for (String k : keys) {
                s += k + " = " + user.getConfig(k);
                s += "\n";
            }
            config.setText(s);
        }
    }

    @Override
    public void onUserRemoved(User user) {
        userList.removeAll(user);
    }

    @Override
    public void onUsersAdded(Collection<User> users) {
        // Bulk adds are appended as they are, with no removal of existing equal entries.
        userList.addAll(users);
    }
}
