/*
 * Builds the three table columns for channel-change rows: id, name and time. Each column takes its
 * header from the values bundle and reads its value from the row property of the same name through
 * PropertyValueFactory. The time column also renders its Date through DateCell. The controller
 * adds the columns in the order id, name, time, and its default sort picks the time column by that
 * position.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.channel;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class ChannelColumnFactory {

    public TableColumn<ChannelChange, Integer> createIdColumn() {
        TableColumn<ChannelChange, Integer> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_channel_id_column_name"));
        // PropertyValueFactory finds the "id" property or its getter on ChannelChange by
        // reflection, so renaming that getter leaves the column empty without a compile error.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));

        return result;
    }

    public TableColumn<ChannelChange, String> createNameColumn() {
        TableColumn<ChannelChange, String> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_channel_name_column_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("name"));

        return result;
    }

    public TableColumn<ChannelChange, Date> createTimeColumn() {
        TableColumn<ChannelChange, Date> result = new TableColumn<>(Globals.VALUES_BUNDLE.getString("user_time_column_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        result.setCellFactory(column -> new DateCell<>());

        return result;
    }
}
