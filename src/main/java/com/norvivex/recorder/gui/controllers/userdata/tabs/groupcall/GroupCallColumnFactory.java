package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.data.GroupCall;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Builds the group call table columns; each one sizes itself from the given table.
 */
public interface GroupCallColumnFactory {
    TableColumn<GroupCall, Integer> createCallIdColumn(TableView tableView);
    TableColumn<GroupCall, Integer> createGroupIdColumn(TableView tableView);
    TableColumn<GroupCall, String> createGroupNameColumn(TableView tableView);
    TableColumn<GroupCall, Date> createEndDateColumn(TableView tableView);
    TableColumn<GroupCall, Date> createBeginDateColumn(TableView tableView);
    TableColumn<GroupCall, Long> createDurationColumn(TableView tableView);
}
