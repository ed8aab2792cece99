/*
 * Builds the two columns of a name-change table: a text column read from each row's "name"
 * property and a Date column read from its "time" property and drawn by a DateCell, with both
 * headers taken from the values resource bundle.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.names;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class NamesColumnFactory {

    public TableColumn<NameChange, String> createNameColumn() {
        TableColumn<NameChange, String> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_name_column_name"));
        // PropertyValueFactory looks up a matching getter or property method on NameChange by
        // reflection, so renaming that member leaves the column blank.
        result.setCellValueFactory(new PropertyValueFactory<>("name"));

        return result;
    }

    public TableColumn<NameChange, Date> createTimeColumn() {
        TableColumn<NameChange, Date> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_time_column_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        // The factory returns a new DateCell on each call, because the table creates and reuses
        // its own cell instances.
        result.setCellFactory((column) -> new DateCell<>());

        return result;
    }
}
