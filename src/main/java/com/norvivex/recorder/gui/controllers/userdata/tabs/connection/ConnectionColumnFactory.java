/*
 * Builds the two date columns for connection rows: connected time and disconnected time. Each
 * column takes its header from the values bundle, reads its Date through PropertyValueFactory from
 * the row property of the same name, and renders it with DateCell. The controller puts the
 * connected column first, and its default sort takes index 0.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.connection;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class ConnectionColumnFactory {

    public TableColumn<ConnectionChange, Date> createConnectedColumn() {
        TableColumn<ConnectionChange, Date> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_connected_column_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("connected"));
        result.setCellFactory(column -> new DateCell<>());

        return result;
    }

    public TableColumn<ConnectionChange, Date> createDisconnectedColumn() {
        TableColumn<ConnectionChange, Date> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_disconnected_column_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("disconnected"));
        result.setCellFactory(column -> new DateCell<>());

        return result;
    }
}
