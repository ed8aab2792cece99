package com.norvivex.recorder.gui.controllers.lists.cells;

import com.norvivex.recorder.data.User;

import javafx.scene.control.ListCell;

/**
 * Shows a user's name; an empty row has the text "".
 */
public class UserListCell extends ListCell<User> {
    @Override
    protected void updateItem(User user, boolean empty) {
        super.updateItem(user, empty);
        setText(empty || user == null ? "" : user.getName());
    }
}
