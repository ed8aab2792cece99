/*
 * Builds each emergency call column from a header text and a way to get its cell value. Most
 * columns read a named bean property of EmergencyCall through PropertyValueFactory, the two date
 * columns also hand display to DateCell, and the GPS column computes its text from the call's
 * positions. Every call creates a new column, so each table gets its own instances.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Default implementation of emergency call column factory.
 */
public class EmergencyCallColumnFactoryImpl implements EmergencyCallColumnFactory {

    /**
     * The header strings here are also the keys that EmergencyCallsController.acceptFilter
     * switches on, so a header renamed here must be renamed there too, or filters on that column
     * stop matching any case.
     */
    @Override
    public TableColumn<EmergencyCall, Integer> createIdColumn() {
        TableColumn<EmergencyCall, Integer> result = new TableColumn<>("ID");
        // PropertyValueFactory looks for idProperty() and falls back to getId() by reflection; if
        // neither exists the cell stays empty instead of failing when the column is built.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Integer> createChannelIdColumn() {
        TableColumn<EmergencyCall, Integer> result = new TableColumn<>("Channel ID");
        result.setCellValueFactory(new PropertyValueFactory<>("channelId"));
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createChannelNameColumn() {
        TableColumn<EmergencyCall, String> result = new TableColumn<>("Channel name");
        result.setCellValueFactory(new PropertyValueFactory<>("channelName"));
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Integer> createSenderIdColumn() {
        TableColumn<EmergencyCall, Integer> result = new TableColumn<>("Sender ID");
        result.setCellValueFactory(new PropertyValueFactory<>("senderId"));
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createSenderNameColumn() {
        TableColumn<EmergencyCall, String> result = new TableColumn<>("Sender name");
        result.setCellValueFactory(new PropertyValueFactory<>("senderName"));
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createSenderAliasColumn() {
        TableColumn<EmergencyCall, String> result = new TableColumn<>("Sender alias");
        result.setCellValueFactory(new PropertyValueFactory<>("senderAlias"));
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Date> createBeginDateColumn() {
        TableColumn<EmergencyCall, Date> result = new TableColumn<>("Begin");
        result.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        // The factory runs once per cell, so it returns a new DateCell each time, as each cell is
        // its own node.
        result.setCellFactory(column -> { return new DateCell<>(); });
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Date> createEndDateColumn() {
        TableColumn<EmergencyCall, Date> result = new TableColumn<>("End");
        result.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        result.setCellFactory(column -> { return new DateCell<>(); });
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createGpsPositionsColumn() {
        TableColumn<EmergencyCall, String> result = new TableColumn<>("GPS");
        // This value is computed on each request into a fresh property that is not tied to the
        // item, so the shown text changes only when the cell asks again. The positions are passed
        // with "\n", the same argument the GPS filter uses, so filtering compares against the
        // shown text.
        result.setCellValueFactory(cellDataFeatures -> {
            StringProperty property = new SimpleStringProperty();
            property.setValue(UserDataUtils.gpsPositionsToString(
                    cellDataFeatures.getValue().getGpsPositions(), "\n"));
            return property;
        });
        return result;
    }
}
