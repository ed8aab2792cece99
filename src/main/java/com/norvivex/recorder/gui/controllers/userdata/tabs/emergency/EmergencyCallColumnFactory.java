/*
 * Declares the column builders for a table of EmergencyCall rows, one method per shown field, each
 * fixing the column's value type: Integer for ids, String for names, alias and GPS text, Date for
 * begin and end. Callers choose which columns to build and in what order.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.data.EmergencyCall;

import java.util.Date;

import javafx.scene.control.TableColumn;

/**
 * Definition of factory used to create columns for tableView..
 */
public interface EmergencyCallColumnFactory {
    TableColumn<EmergencyCall, Integer> createIdColumn();
    TableColumn<EmergencyCall, Integer> createChannelIdColumn();
    TableColumn<EmergencyCall, String> createChannelNameColumn();
    TableColumn<EmergencyCall, Integer> createSenderIdColumn();
    TableColumn<EmergencyCall, String> createSenderNameColumn();
    TableColumn<EmergencyCall, String> createSenderAliasColumn();
    TableColumn<EmergencyCall, Date> createBeginDateColumn();
    TableColumn<EmergencyCall, Date> createEndDateColumn();
    TableColumn<EmergencyCall, String> createGpsPositionsColumn();
}
